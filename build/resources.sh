#!/bin/bash
# Android resource step of the Maven build (called by exec-maven-plugin with the build folder):
# puts each unpacked AAR's classes on the class path, hands its res/ to Debian's aapt, which writes
# R.java for com.fenbetec and every library package and the resource apk that Robolectric reads.
set -euo pipefail
B="$1"
cd "$(dirname "$0")/.."
rm -rf "$B/aar-res" "$B/generated-sources/r"
mkdir -p "$B/classes" "$B/test-aar-classes/com/android/tools" "$B/aar-res" "$B/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$B/aars/$name/"
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  dest="$B/classes"
  [[ "$name" == monitor* ]] && dest="$B/test-aar-classes"
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -o -q "$jar" -x 'META-INF/*' -d "$dest"
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res "$B/aar-res/$name"
    # this aapt reads <id name="x"/> only as <item type="id" name="x"/>
    find "$B/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$B/aar-res/$name")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && [[ "$name" != monitor* ]] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" \
  -F "$B/bizcard.ap_" --extra-packages "$extra"
cat > "$B/test-aar-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/bizcard.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fenbetec
PROPS
