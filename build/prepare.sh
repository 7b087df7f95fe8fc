#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class paths and makes R and the resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p $t/classes $t/test-aar-classes $t/generated-sources/r $t/test-classes/com/android/tools $t/x
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/x/$(basename "$aar" .aar)
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>&1 | { grep -v 'caution: excluded' || true; }
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $t/test-aar/*.aar; do
  [ -e "$t/aar/$(basename "$aar")" ] && continue
  d=$t/x/$(basename "$aar" .aar)
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-aar-classes -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>&1 | { grep -v 'caution: excluded' || true; }
done
extra=$(IFS=:; echo "${pkgs[*]}")
python3 build/icons.py src/main/java/app/fragments/DrawableIds.java $t/generated-res
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S $t/generated-res -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/meteo60.ap_ --extra-packages "$extra"
echo "android_resource_apk=$(cd $t && pwd)/meteo60.ap_" > $t/test-classes/com/android/tools/test_config.properties
