#!/usr/bin/env bash
# Build glue that Maven can't do itself, run by the pom before compiling: unpacks the AARs that
# Maven copied to target/aar onto the class path, and has Debian's aapt compile the manifest, res
# and assets (the app's, Capacitor's and the AARs') into the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/lstar
mkdir -p $T/aar-x $T/classes $T/r $T/lstar/res/values $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res) packages=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> in values.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Debian's framework-res.apk is API 29: a package "android" holding just android:attr/lStar fills it.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $CAP/assets \
  -I $T/lstar.apk -I /usr/share/android-framework-res/framework-res.apk -J $T/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_ 2> >(grep -v 'ResourceType W' >&2)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
