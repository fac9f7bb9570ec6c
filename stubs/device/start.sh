#!/usr/bin/env bash
# The start: runs the app on the device stand-in (stubs/device, standing for the phone) against the
# gateway stand-in (stubs/gateway), both on loopback.
#   bash stubs/device/start.sh [IBoxStart]
# Builds when the build is missing, starts the gateway (its console: lines "gw <command>" to the
# device), then reads the device's commands from standard input ("help" lists them).
# Ports: HTTPS_PORT (8443) and DESK_PORT (8444); the server address is https://localhost:$HTTPS_PORT.
# The app's data stays in target/device/data between starts (delete it for a fresh install); its log
# goes to target/device/logcat.txt.
set -euo pipefail
cd "$(dirname "$0")/../.."
root=$(pwd)
https=${HTTPS_PORT:-8443}
desk=${DESK_PORT:-8444}
mkdir -p target/device target/gateway target/sdcard
# the phone's storage: /sdcard, linked to target/sdcard where the machine has no such folder
[ -e /sdcard ] || ln -s "$root/target/sdcard" /sdcard
mvn() { command mvn -B -q "$@" >target/device/mvn.log 2>&1 || { cat target/device/mvn.log >&2; exit 1; }; }
[ -f target/test-classes/device/Phone.class ] && [ -f target/test-classes/com/android/tools/test_config.properties ] \
	|| mvn test-compile
[ target/device/cp.txt -nt pom.xml ] \
	|| mvn dependency:build-classpath -Dmdep.outputFile=target/device/cp.txt -Dmdep.includeScope=test

fifo=target/device/gateway.console
rm -f "$fifo"
mkfifo "$fifo"
exec 3<>"$fifo"
java -Dfile.encoding=UTF-8 -cp target/test-classes gateway.Gateway --https-port "$https" --desk-port "$desk" \
	--data stubs/gateway/gateway.txt --dir target/gateway <"$fifo" &
gw=$!
trap 'echo quit >&3; sleep 1; kill $gw 2>/dev/null || true; rm -f "$fifo"' EXIT
for _ in $(seq 100); do
	{ [ -f target/gateway/truststore.p12 ] && (exec 9<>/dev/tcp/127.0.0.1/"$https") 2>/dev/null; } && break
	kill -0 $gw 2>/dev/null || { echo "the gateway did not start" >&2; exit 1; }
	sleep 0.2
done

java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$root/target/native" \
	-Dgateway.dir="$root/target/gateway" -Djavax.net.ssl.trustStore="$root/target/gateway/truststore.p12" \
	-Djavax.net.ssl.trustStorePassword=changeit -Dfile.encoding=UTF-8 \
	-Ddevice.gw="$root/$fifo" -Ddevice.log="$root/target/device/logcat.txt" -Ddevice.data="$root/target/device/data" \
	-cp "$root/target/test-classes:$root/target/classes:$(cat target/device/cp.txt):$root/target/aar/monitor/classes.jar:$root/target/aar/espresso-idling-resource/classes.jar" \
	device.Phone "$@"
