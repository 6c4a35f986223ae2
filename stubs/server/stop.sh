#!/usr/bin/env bash
# Stand-in for the app's API server, written for tests: stops the one started from OUTDIR.
# Usage: stubs/server/stop.sh OUTDIR   (does nothing when none is running)
set -uo pipefail
[ $# -eq 1 ] || { echo "usage: $0 OUTDIR" >&2; exit 2; }
PIDFILE="$1/server.pid"
[ -f "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
if [ -n "$PID" ] && grep -q stubserver.Server "/proc/$PID/cmdline" 2>/dev/null; then
    kill "$PID" 2>/dev/null
    for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    kill -9 "$PID" 2>/dev/null
fi
rm -f "$PIDFILE"
exit 0
