#!/bin/bash
# Start command: builds the app, starts the stand-in services and runs the app from SplashActivity under
# Robolectric (stubhost.StartApp), printing each screen and reading commands from standard input.
# Its arguments are JVM options, e.g. -Dstub.location.lat=22.55 -Dstub.location.lng=113.88 for the location stand-in.
set -e
cd "$(dirname "$0")/.."
bash stubs/start-services.sh >&2
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts "$@" \
	-cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/cp.txt)" stubhost.StartApp
