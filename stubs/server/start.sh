#!/usr/bin/env bash
# Stand-in for the app's API server, written for tests: builds and starts it.
# Usage: stubs/server/start.sh OUTDIR [--with-parent]
#   compiles into OUTDIR/classes, makes OUTDIR/keystore.p12 (self-signed, a SAN for every API host name)
#   and OUTDIR/truststore.p12 (PKCS12, password changeit), starts the server on 127.0.0.1:80 and :443
#   in the background (pid in OUTDIR/server.pid, log in OUTDIR/server.log) and waits until it answers.
#   A server started earlier from the same OUTDIR is stopped first.
#   With --with-parent it is stopped when the calling process (e.g. the Maven build) ends.
#   STUB_IP (default 127.0.0.1) is the address it listens on, for a hosts file that maps there.
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 OUTDIR [--with-parent]" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
OUT=$(cd "$1" && pwd)
PASS=changeit
HOSTS="api.appservice.example api.daily-menu.example api.food-orders.example api.foodapp.example
 api.foodlist.example api.foodorders.example api.lunchbox.example api.menu-service.example
 api.orders-app.example api.sample-host.example api.service.example localhost"
BIN=${JAVA_HOME:+$JAVA_HOME/bin/}
IP=${STUB_IP:-127.0.0.1}

"$HERE/stop.sh" "$OUT"

rm -rf "$OUT/classes"
mkdir -p "$OUT/classes"
"${BIN}javac" -nowarn -d "$OUT/classes" "$HERE"/src/stubserver/*.java

SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
rm -f "$OUT/keystore.p12" "$OUT/truststore.p12" "$OUT/server.crt"
"${BIN}keytool" -genkeypair -alias stub-api -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.service.example, O=Test stand-in" -ext "SAN=$SAN" \
    -keystore "$OUT/keystore.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" 2>/dev/null
"${BIN}keytool" -exportcert -rfc -alias stub-api -keystore "$OUT/keystore.p12" -storepass "$PASS" \
    -file "$OUT/server.crt" 2>/dev/null
"${BIN}keytool" -importcert -noprompt -alias stub-api -file "$OUT/server.crt" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass "$PASS" 2>/dev/null

nohup "${BIN}java" -cp "$OUT/classes" stubserver.Server "$HERE/data.json" "$OUT/keystore.p12" "$PASS" "$IP" \
    >"$OUT/server.log" 2>&1 </dev/null &
echo $! >"$OUT/server.pid"

for _ in $(seq 1 100); do
    if ! kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then
        echo "stand-in server exited; see $OUT/server.log" >&2
        cat "$OUT/server.log" >&2
        exit 1
    fi
    if grep -q "ready" "$OUT/server.log" && (exec 3<>/dev/tcp/$IP/80) 2>/dev/null \
            && (exec 3<>/dev/tcp/$IP/443) 2>/dev/null; then
        if [ "${2:-}" = --with-parent ]; then
            (while kill -0 $PPID 2>/dev/null; do sleep 1; done; "$HERE/stop.sh" "$OUT") >/dev/null 2>&1 </dev/null &
        fi
        echo "stand-in server running (pid $(cat "$OUT/server.pid")); trust store $OUT/truststore.p12"
        exit 0
    fi
    sleep 0.2
done
echo "stand-in server did not answer in 20 s; see $OUT/server.log" >&2
"$HERE/stop.sh" "$OUT"
exit 1
