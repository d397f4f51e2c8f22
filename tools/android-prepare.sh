#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied the AAR files to target/aar/main (compile+runtime) and target/aar/all (+test).
#  1. AAR classes.jar -> target/classes (main deps) or target/test-classes (test-only deps)
#  2. aapt2: R.java for the app + every library package, and a resource apk
#  3. Robolectric's test_config.properties pointing at that apk and the manifest
set -euo pipefail
T=$(cd "$1" && pwd)
B=$(dirname "$T")
AAPT2=aapt2   # from Debian's package aapt (apt-get install aapt), x86 and Arm
FW=$2      # android-all 12 jar: its SDK 31 resources.arsc is what Debian aapt2 can read

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"

rm -rf "$T/aar/x"
for a in "$T"/aar/all/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$T/aar/x/$n"
  unzip -qo "$a" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$T/aar/x/$n" 2>/dev/null || true
done
for d in "$T"/aar/x/*/; do
  n=$(basename "$d")
  if [ -f "$T/aar/main/$n.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; fi
  done
done

# aapt2 (aapt 1 rejects the <id> tag that current AARs use): compile every res/ dir,
# then link them as overlays (app last = highest priority) into one resource apk.
rm -rf "$T/android" "$T/generated-sources/r"; mkdir -p "$T/android/flat" "$T/generated-sources/r"
overlays=(); pkgs=()
for d in "$T"/aar/x/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$T/android/flat/$n.zip"
    overlays+=(-R "$T/android/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
"$AAPT2" compile --dir "$B/src/main/res" -o "$T/android/flat/app.zip"
"$AAPT2" link -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R "$T/android/flat/app.zip" \
  --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.example.mapnavigation
PROPS
