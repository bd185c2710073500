#!/usr/bin/env bash
# Installs what the build needs: Debian's aapt and framework-res, and Capacitor's npm packages.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund --silent
