#!/bin/sh
# Android resource step, run by Maven (exec-maven-plugin, generate-sources).
# Usage: android-res.sh <target dir (absolute)> <app package> <framework-res.apk>
#  1. unpack each AAR that maven-dependency-plugin copied to <target>/aar/{main,test}
#  2. extract its classes.jar (and libs/*.jar) into target/classes or target/test-classes,
#     the only class-path entries Maven lets a build step fill
#  3. aapt: R.java for the app and for every AAR package, and the binary resource APK
#  4. com/android/tools/test_config.properties so Robolectric loads that APK
set -eu
T=$1 APP_PKG=$2 FRAMEWORK=$3
APK=$T/resources.ap_ GEN=$T/generated-sources/r

res="" pkgs=""
for aar in $(find "$T/aar" -name '*.aar' | LC_ALL=C sort); do
  d=${aar%.aar}
  [ -d "$d" ] || { rm -rf "$d.tmp"; unzip -qo "$aar" -d "$d.tmp"; mv "$d.tmp" "$d"; }
  case $aar in "$T/aar/test/"*) cls=$T/test-classes ;; *) cls=$T/classes ;; esac
  mkdir -p "$cls"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$cls"; fi
  done
  [ "$cls" = "$T/classes" ] || continue
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res="$res -S $d/res"; fi
  # an AAR with a non-empty R.txt has code that reads <its package>.R at run time
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
pkgs=$(printf '%s\n' $pkgs | LC_ALL=C sort -u | paste -sd: -)

if [ -f "$APK" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$T/aar" -newer "$APK" | head -1)" ]; then
  echo "aapt: $APK is up to date"
else
  rm -rf "$GEN"; mkdir -p "$GEN"
  set -- aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I "$FRAMEWORK" -J "$GEN" -F "$APK" \
    --extra-packages "$pkgs"
  echo "$@"
  "$@"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
