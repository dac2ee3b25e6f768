#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, resources for aapt), then has Debian's aapt
# make R and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}
mkdir -p "$t/generated-sources/r" "$t/classes/com/android/tools" "$t/aar"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  [ -e "$a" ] || continue
  d=${a%.aar}; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
{ printf 'android_resource_apk=%s/resources.ap_\n' "$t"
  printf 'android_merged_manifest=%s/src/main/AndroidManifest.xml\n' "$PWD"; } > "$t/classes/com/android/tools/test_config.properties"
