#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars onto the class path, runs Debian's aapt to make R.java (app and library packages) and
# the resource apk, and writes the config that Robolectric reads to find the app.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$unpacked" "$gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Dexter's classes are version 51 without stack map frames, which the JVM's verifier refuses:
# version 50 lets it verify them the old way.
find "$target/classes/com/karumi" -name '*.class' -exec sh -c \
  'for f; do printf "\062" | dd of="$f" bs=1 seek=7 conv=notrunc status=none; done' sh {} +

# tap-target 1.10.0 defines iconTint and iconTintMode again, in a format aapt refuses beside
# appcompat's (same enums): drop its own two definitions.
for values in "$unpacked"/*material-tap-target-prompt*/res/values/values.xml; do
  [ -f "$values" ] && sed -i -E '/^\s*<attr [^>]*name="iconTint"[^>]*\/>\s*$/d; /^\s*<attr [^>]*name="iconTintMode"[^/>]*>\s*$/,/<\/attr>/d' "$values"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=galdaren.app.imagecoloreditor
EOF
