#!/usr/bin/env bash
# Unpacks the AARs Maven copied, patches their resources for aapt v1 (API 29 framework),
# puts their classes on the class path, runs aapt once for R and the resource apk, and writes
# Robolectric's test_config.properties. Called by exec-maven-plugin: unpack-aars.sh BASEDIR TARGET
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/android"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" \
  "$target/android" "$target/tmp" "$target/android-test-config/com/android/tools"

res_args=()
packages=()
unpack() { # $1 aar, $2 where its classes go
  local name dir
  name=$(basename "$1" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    python3 "$base/build/patch-res.py" "$dir/res"
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$target"/aar-files/*.aar; do unpack "$aar" "$target/classes"; done
# the test copy holds every AAR: only those the runtime lacks (androidx.test's) are test-only
for aar in "$target"/aar-files-test/*.aar; do
  [ -f "$target/aar-files/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_" 2>"$target/android/aapt.log" \
  || { cat "$target/android/aapt.log" >&2; exit 1; }

mkdir -p "$target/android/assets"
cat > "$target/android-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/android/assets
android_resource_apk=$target/android/resources.ap_
android_custom_package=rensabex.nasheedify
PROPS
