#!/bin/bash
# Unpacks the AARs (classes into target/classes, res beside them), then links the app's res, Capacitor's
# and the AARs' with Debian's aapt into the resource APK that Robolectric loads, with the library R classes.
set -e
t=target cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/assets $t/generated-sources/r
res=(-S src/main/res -S $cap/res) pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && [ -s "$d/R.txt" ] || continue
  # aapt (API 29) reads neither <id name="x"/> nor the attr android:lStar
  sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' $(find "$d/res" -name '*.xml')
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
IFS=: extra="${pkgs[*]}"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/resources.apk \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$extra"
