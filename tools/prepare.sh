#!/usr/bin/env bash
# Build step run by Maven (generate-sources): stages the sources to compile and makes R.java and the resource APK.
# 0. The AARs that Maven copied to target/aar (target/aar-test for the tests' own) are unpacked; their classes go into
#    target/classes (target/test-classes), which is on the compile and test class paths.
# 1. src/main/java and the stand-ins under stubs/android go to target/src, less the files in tools/excluded-sources.txt
#    (arguments: the build folder, another list of files to leave out, the test classes asked for with -Dtest).
# 2. aapt makes R.java (the app's packages and every AAR's) and target/resources.ap_ from src/main/res and the AARs' res.
# 3. Robolectric finds the resource APK, manifest and assets through com/android/tools/test_config.properties.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$top/target}
excluded=${2:-$top/tools/excluded-sources.txt}
only=${3:-}
unpack() { # folder of .aar files, where their classes go
  for f in "$1"/*.aar; do
    d=${f%.aar}; [ -d "$d" ] && continue
    mkdir -p "$d" "$2" && unzip -q -o "$f" -d "$d" && unzip -q -o "$d/classes.jar" -d "$2"
  done
}
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/test-classes"

rm -rf "$out/src" && mkdir -p "$out/src"
cp -r "$top/src/main/java/." "$top/stubs/android/." "$out/src/"
{ grep -v '^#' "$excluded" || true; } | while read -r f; do [ -n "$f" ] && rm -f "$out/src/$f"; done
# the tests: with -Dtest=A,B only those test classes (and the test helpers beside them) are compiled
rm -rf "$out/test-src" && cp -r "$top/src/test/java" "$out/test-src"
case "$only" in ''|'${test}') ;; *)
  find "$out/test-src" -name '*Test.*' | while read -r f; do
    n=$(basename "${f%.*}"); [[ ",$only," == *",$n,"* || ",$only," == *",$n#"* ]] || rm -f "$f"; done ;;
esac
# kapt (Room) reads only the entity and the database
rm -rf "$out/kapt-src" && mkdir -p "$out/kapt-src"
cp "$out"/src/com/ralvovio/connect/Line{,Database}.kt "$out/kapt-src/" 2>/dev/null || true

res=(-S "$top/src/main/res")
pkgs=com.ralvovio.ui:com.ralvovio.presentation:com.ralvovio.common:com.ralvovio.connect
for d in "$out"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs=$pkgs:$p
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/src" -F "$out/resources.ap_" --extra-packages "$pkgs"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.ralvovio.demo
PROPS
