#!/usr/bin/env bash
# aapt.sh AARDIR : run in the app module. Writes target/generated-sources/r/**/R.java (app package,
# own extra packages, and the package of every AAR whose code uses resources) and target/resources.ap_.
set -euo pipefail
res=(); pkgs=com.pelrovo.core:com.pelrovo.baidumap:com.pelrovo.andsdk.update
for d in "$1"/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ -s "$d/R.txt" ]; then pkgs+=":$p"; fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$pkgs"
