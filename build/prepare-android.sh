#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes into target/classes), runs Debian's
# aapt over the app's and the libraries' resources, keeps the libraries' R classes (the app's own
# R is the committed R.java) and writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
main="$base/src/main"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar"
for a in "$target"/aars/*.aar; do
  d="$target/aar/$(basename "$a" .aar)"
  [ -f "$d/.unpacked" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes"
  fi
  touch "$d/.unpacked"
done
res_args=() ; pkgs=()
for d in "$target"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
  -A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk" -J "$gen" ${extra:+--extra-packages "$extra"}
rm -f "$gen/com/alrevo/game/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.alrevo.game
PROPS
