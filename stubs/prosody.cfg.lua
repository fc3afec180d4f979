-- Prosody config for the app's chat server (chat-server.example) on this machine; stubs/start-services.sh starts it.
local data = os.getenv("PROSODY_DATA") or "/tmp/selsalio-prosody"

run_as_root = true
daemonize = false
data_path = data
pidfile = data .. "/prosody.pid"
certificates = data -- no TLS: the stream stays plain
log = { info = data .. "/prosody.log"; error = data .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

-- The app (Smack 3.2.1) logs in with plain SASL over an unencrypted stream and registers in-band.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "ping" }

VirtualHost "chat-server.example"

Component "conference.chat-server.example" "muc"
	muc_room_locking = false
