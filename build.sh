#!/bin/bash
# Run by Maven before compiling: Capacitor from npm, the AARs' classes, aapt's R classes and resource apk.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm install
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res"
pkgs=com.getcapacitor.android
rm -rf target/aar-x target/gen
mkdir -p target/aar-x target/gen target/classes
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  # aapt v1 takes no <id name="..."/> shorthand
  sed -i 's|<id name=|<item type="id" name=|' "$d"/res/values/*.xml 2>/dev/null || true
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -A src/main/assets -A $cap/assets -J target/gen --custom-package com.getcapacitor.android --extra-packages "$pkgs" -F target/resources.apk
