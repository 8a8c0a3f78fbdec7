#!/usr/bin/env bash
# Does what Android's Gradle build does for the AARs: puts their classes on the class path, and
# packages their resources with the app's and Capacitor's through Debian's aapt, which also makes
# the R classes of the library packages. Maven runs it in generate-sources.
set -euo pipefail
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/assets"
res=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$T/classes
  case "$aar" in "$T"/test-aars/*) out=$T/test-classes ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
done
# aapt v1 rejects the short form <id name="x"/>, and API 29's framework has no android:lStar.
grep -rlE '<id name=' "$T"/aar/*/res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
grep -rl 'name="android:lStar"' "$T"/aar/*/res | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#'
cp -r src/main/assets/. "$CAP"/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" -J "$T/generated-sources/aapt" \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.alipay.sdk \
  -F "$T/app-resources.ap_"
# Robolectric reads the packaged resources from here; the hosts file keeps the SDKs off the network.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$T/app-resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
echo '127.0.0.1 localhost' > "$T/hosts"
