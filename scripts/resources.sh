#!/usr/bin/env bash
# Unpacks the AAR dependencies and compiles the app's resources with Debian's aapt.
# Run by Maven (exec-maven-plugin, generate-sources) from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/pinned-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-test-classes" "$T/aar-res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

packages=()
res_args=()
unpack() { # aar, classes folder
  local aar=$1 out=$2 name work
  name=$(basename "$aar" .aar)
  work="$T/aar-res/$name"
  mkdir -p "$work"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/MANIFEST.MF" -d "$out" 2>/dev/null || true; }
  done
  if [ -d "$work/res" ] && [ "$out" = "$T/classes" ]; then
    # aapt 10 reads only the long form of id declarations
    find "$work/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$work/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/aar-test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
python3 scripts/public_ids.py "$T/pinned-res"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res -S "$T/pinned-res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/rensavan.ap_"
# src/main/java/com/rensavan/app/R.java is the app's own R, with the original ids
rm -f "$T/generated-sources/r/com/rensavan/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/rensavan.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.rensavan.app
PROPS
