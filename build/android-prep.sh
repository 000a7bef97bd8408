#!/bin/sh
# Runs in generate-sources, after maven-dependency-plugin copied every AAR to
# target/aar/<scope>/. It
#  1. unzips each AAR into a folder beside it,
#  2. unzips the AAR's jars (classes.jar, libs/*.jar) into target/classes, or into
#     target/test-classes for test-scope AARs, where javac and surefire find them,
#  3. runs aapt on src/main/res plus every main AAR's res/: R.java for the app and for
#     each library package (into target/generated-sources/android), and the resource
#     apk target/aapt/resources.ap_ that Robolectric loads.
# Usage: sh build/android-prep.sh <project.build.directory> <framework-res.apk>
set -eu
T="$1"; FW="$2"; GEN="$T/generated-sources/android"
S=""; PKGS=""
rm -rf "$GEN"; mkdir -p "$GEN" "$T/aapt" "$T/classes" "$T/test-classes"
for f in "$T"/aar/*/*.aar; do
  [ -f "$f" ] || continue
  d="${f%.aar}"
  case "$f" in "$T"/aar/test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    S="$S -S $d/res"
    PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
# play-services-ads 8.4.0 reads its styleables from com.google.android.gms.R
PKGS=$(echo $PKGS com.google.android.gms | tr ' ' '\n' | sort -u | paste -sd: -)
# src/main/res is listed first, so the app's resources override the libraries'.
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res $S \
  --extra-packages "$PKGS" \
  -J "$GEN" -F "$T/aapt/resources.ap_"
