#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts each AAR's classes on the class path
# (target/classes), runs Debian's aapt over the app's, Capacitor's and the AARs' resources (R
# classes and target/resources.ap_), merges the assets and tells Robolectric where they are.
# Called by pom.xml as: build-android.sh <capacitor src/main>
set -euo pipefail
cap=$1
base=$(cd "$(dirname "$0")" && pwd)
t=$base/target
rm -rf "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$a" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
    # aapt (v1) reads <item type="id"> but not the <id> tag of newer AARs.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
done

res=(-S "$base/src/main/res" -S "$cap/res")
pkgs=com.getcapacitor.android
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
cp -r "$cap/assets/." "$base/src/main/assets/." "$t/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I "$t/aapt-platform.jar" \
  --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R is committed under src/main/java with the same ids (res/values/public.xml).
rm "$t/generated-sources/r/com/alrerex/adhkar/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.alrerex.adhkar
PROPS
