#!/usr/bin/env bash
# unaar.sh DIR OUT : unpack every DIR/*.aar into DIR/<name>/ and its classes.jar (+ libs/*.jar) into OUT
set -euo pipefail
mkdir -p "$2"
for f in "$1"/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
done
