#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class path (target/classes) and links the app's res with the
# libraries' res through Debian's aapt: R for the app and every library package, and the resource apk
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}
res=() pkgs=()
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for a in $(find "$t/aar" -name '*.aar' | sort); do
  d=${a%.aar} m=${a%.aar}/AndroidManifest.xml
  if [ ! -f "$m" ]; then unzip -qo "$a" -d "$d"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  # the support library is the androidx res under old names: its classes are used, its res is not linked,
  # but for its RecyclerView (material-dialogs' lists), which the androidx set here lacks
  case "$d" in */com/android/support/recyclerview-v7/*) res+=(-S "$d/res") ;; */com/android/support/*) ;; *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;; esac
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=bradazo.live.scoring.app
PROPS
