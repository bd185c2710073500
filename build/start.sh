#!/usr/bin/env bash
# The README's start command: the school-site stand-in, then MainActivity under Robolectric,
# driven by the JSON lines of the given file (see src/run/java/za/co/norravia/app/Start.java).
set -euo pipefail
calls=$(realpath "${1:?usage: build/start.sh CALLS.jsonl}")
cd "$(dirname "$0")/.."
bash build/setup.sh
bash stubs/school-site/start.sh
trap 'bash stubs/school-site/stop.sh' EXIT
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcalls="$calls" 2>&1 \
  | sed 's/\x1b\[[0-9;]*m//g' | grep -v -e '^\[Robolectric\] WARN' -e '^\s*$'
