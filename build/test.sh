#!/usr/bin/env bash
# The README's test command: installs, builds and runs every test against the school-site
# stand-in, which it starts first and stops after.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
bash stubs/school-site/start.sh
trap 'bash stubs/school-site/stop.sh' EXIT
mvn -B -ntp test "$@"
