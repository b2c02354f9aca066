#!/bin/sh
# Unpacks the AAR dependencies onto the class path and compiles res/, assets/ and the manifest with aapt.
set -e
for f in target/aars/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "target/aar/$n" target/classes
  unzip -qo "$f" -d "target/aar/$n"
  unzip -qo "target/aar/$n/classes.jar" -d target/classes
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res \
  $(for d in target/aar/*/res; do [ -d "$d" ] && printf ' -S %s' "$d"; done) \
  -A assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages android.support.v7.appcompat:se.emilsjolander.stickylistheaders
