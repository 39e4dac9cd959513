#!/bin/bash
# Unpacks the support library's AARs, puts their classes on the class paths, and makes R and the
# resource APK with aapt; writes the config through which Robolectric finds them.
# Usage: android-resources.sh <build directory> <framework-res.apk>
set -e
T="$1"
mkdir -p "$T/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
resdirs=()
pkgs=
for aar in "$T"/aar/*.aar; do
  d="$T/unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then resdirs+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs="${pkgs:+$pkgs:}$p"
done
for aar in "$T"/aar-test/*.aar; do
  d="$T/unpacked/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$2" \
  -S src/main/res "${resdirs[@]}" -A src/main/assets --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=net.calsazo.abdurrahmanalossi\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
