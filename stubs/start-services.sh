#!/bin/bash
# Starts the stand-in services the app talks to: prosody (chat-server.example:5222) with stubs/prosody.cfg.lua.
# Idempotent: does nothing when 127.0.0.1:5222 already answers. PROSODY_DATA sets the scratch folder.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
PROSODY_DATA=${PROSODY_DATA:-/tmp/selsalio-prosody}
export PROSODY_DATA

port_open() {
	(exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null
}

if port_open 5222; then
	echo "prosody: 5222 already answers"
else
	mkdir -p "$PROSODY_DATA"
	nohup prosody --config "$HERE/prosody.cfg.lua" -F >"$PROSODY_DATA/prosody.out" 2>&1 &
	i=0
	until port_open 5222; do
		i=$((i + 1))
		if [ $i -gt 100 ]; then
			echo "prosody did not start; see $PROSODY_DATA/prosody.err and prosody.out" >&2
			exit 1
		fi
		sleep 0.1
	done
	echo "prosody: started (data and logs in $PROSODY_DATA)"
fi
