#!/bin/bash
# Makes R.java for the app, for com.torbetia.alexandrov.library and for every unpacked library,
# and target/resources.ap_, the resource package that Robolectric reads.
set -e
cd "$(dirname "$0")"
out=${1:-target}
res=() pkgs=(com.torbetia.alexandrov.library)
for d in target/aars/*/; do
  grep -q "package=\"androidx" "$d/AndroidManifest.xml" && continue
  [ -n "$(ls "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out/generated-sources/r" -F "$out/resources.ap_"
