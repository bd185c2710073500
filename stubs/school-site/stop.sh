#!/usr/bin/env bash
# Stand-in for the school site (https://school-portal.example), used because the real server can't be reached here.
# Stops the stand-in started by start.sh (if it is still running).
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
PIDFILE="$HERE/../../target/stub/site.pid"
if [ -f "$PIDFILE" ]; then
  PID="$(cat "$PIDFILE")"
  if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 1 40); do
      kill -0 "$PID" 2>/dev/null || break
      sleep 0.25
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null || true
  fi
  rm -f "$PIDFILE"
fi
