#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, the test
# monitor into target/test-classes) and links the app's, Capacitor's and every AAR's resources
# with Debian's aapt into target/app.ap_, with R classes for the app and each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    into=$t/classes
    case "$aar" in */monitor-*) into=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $into -x 'META-INF/*'
    done
    # aapt v1 reads neither <id name=…/> nor API 31's android:lStar.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
cp -r $cap/assets/. $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r -F $t/app.ap_ --extra-packages "$packages"
# Put android:lStar (0x01010647) back into ColorStateListItem, kept sorted, later indexes shifted.
python3 - $t/generated-sources/r <<'EOF'
import pathlib, re, sys
for path in pathlib.Path(sys.argv[1]).rglob("R.java"):
    text = path.read_text()
    match = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
    if not match or "0x01010647" in match.group(1):
        continue
    ids = [v.strip() for v in match.group(1).split(",") if v.strip()]
    at = sum(1 for v in ids if int(v, 16) < 0x01010647)
    ids.insert(at, "0x01010647")
    text = text.replace(match.group(0), "public static final int[] ColorStateListItem = {\n" + ", ".join(ids) + "\n};")
    def shift(m):
        index = int(m.group(2))
        return m.group(1) + str(index + 1 if index >= at else index) + ";"
    text = re.sub(r"(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+);", shift, text)
    text = text.replace("public static final int[] ColorStateListItem = {",
        f"public static final int ColorStateListItem_android_lStar = {at};\n public static final int[] ColorStateListItem = {{", 1)
    path.write_text(text)
EOF
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=za.co.norravia.app
EOF
