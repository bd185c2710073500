#!/usr/bin/env bash
# Stand-in for the school site (https://school-portal.example), used because the real server can't be reached here.
# Creates the TLS material under target/stub/ and starts the stand-in on port 443 in the background.
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
OUT="$ROOT/target/stub"
mkdir -p "$OUT"

# Stop a server left over from an earlier run.
"$HERE/stop.sh"

if [ ! -f "$OUT/site.p12" ]; then
  rm -f "$OUT/site.cer" "$OUT/trust.p12"
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=school-portal.example" -ext "SAN=dns:school-portal.example,dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$OUT/site.p12" -storepass changeit -keypass changeit
fi
if [ ! -f "$OUT/site.cer" ]; then
  rm -f "$OUT/trust.p12"
  keytool -exportcert -rfc -alias site -keystore "$OUT/site.p12" -storepass changeit -file "$OUT/site.cer"
fi
if [ ! -f "$OUT/trust.p12" ]; then
  keytool -importcert -noprompt -alias school-portal -file "$OUT/site.cer" \
    -storetype PKCS12 -keystore "$OUT/trust.p12" -storepass changeit
fi
printf '127.0.0.1 school-portal.example\n127.0.0.1 localhost\n' > "$OUT/hosts"

port_open() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if port_open; then
  echo "port 443 is already in use by another process" >&2
  exit 1
fi

nohup java "$HERE/SchoolSite.java" 443 "$OUT/site.p12" changeit "$HERE/accounts.json" > "$OUT/site.log" 2>&1 &
echo $! > "$OUT/site.pid"

for _ in $(seq 1 120); do
  if port_open; then
    echo "school site stand-in up on https://school-portal.example:443 (pid $(cat "$OUT/site.pid"))"
    exit 0
  fi
  if ! kill -0 "$(cat "$OUT/site.pid")" 2>/dev/null; then break; fi
  sleep 0.5
done
echo "school site stand-in did not start; log follows:" >&2
cat "$OUT/site.log" >&2
"$HERE/stop.sh"
exit 1
