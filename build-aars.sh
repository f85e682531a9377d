#!/bin/bash
# Build step (antrun, generate-sources): unpack the AndroidX AARs that dependency:copy-dependencies put in
# <target>/aars (their classes.jar and libs/*.jar into <target>/classes), then make R for the app and for every
# AAR's package with Debian's aapt from src/main/res plus the AARs' res.
# Usage: build-aars.sh <project-dir> <target-dir> <framework-res.apk>
set -euo pipefail
B=$1; T=$2; FW=$3
rm -rf "$T/aar" "$T/res-work" "$T/gen-r"; mkdir -p "$T/aar" "$T/res-work" "$T/gen-r" "$T/classes"
S=(-S "$B/src/main/res"); EP=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then cp -r "$d/res" "$T/res-work/$n"; S+=(-S "$T/res-work/$n"); fi
  if [ -s "$d/R.txt" ]; then EP+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
# aapt v1 (Debian 10) knows neither <id name=".."/> nor attributes newer than API 29
find "$T/res-work" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$(IFS=:; echo "${EP[*]}")" \
  -M "$B/src/main/AndroidManifest.xml" "${S[@]}" -A "$B/src/main/assets" -I "$FW" \
  -J "$T/gen-r" -F "$T/resources.ap_"
