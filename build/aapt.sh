#!/usr/bin/env bash
# Build step run by Maven at generate-sources. It unpacks each AAR dependency (its classes into
# target/classes, since Maven puts no AAR on a class path), links the app's res/ with every AAR's
# res/ through Debian's aapt into the R classes and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd); t=$root/target; aars=$t/aars
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=(com.ixmeto.library com.ixmeto.offlinemodule app app.toast app.core.h5debug)
for aar in "$aars"/*.aar; do
  d=$aars/x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
    done
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ixlelin.stock.android
PROPS
