#!/bin/bash
# Unpacks the AARs in target/aar (classes into target/classes) and has Debian's aapt make R for the
# app and each library, and the resource apk Robolectric reads (target/resources.ap_).
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
args=() pkgs=()
for a in aar/*.jar; do unzip -qo "$a" -d classes; done
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d classes; done
  # aapt 1 takes no <id> tag in values.
  [ -d "$d/res/values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values/*.xml
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -m -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
