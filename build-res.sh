#!/bin/bash
# Runs in generate-sources (exec-maven-plugin) with the build folder and the excluded sources. Expects the AAR files copied by
# maven-dependency-plugin:copy-dependencies into target/aars/<scope>/*.aar . Does:
#  1. unzip each AAR's classes.jar (+ libs/*.jar) into target/classes (test-scope AARs: target/test-classes)
#  2. aapt-compile app res + all AAR res -> R.java (app + every library package) and resources.ap_
#  3. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base="$(cd "$(dirname "$0")" && pwd)"
t="${1:-$base/target}"; aars="$t/aars"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=(-S "$base/src/main/res"); pkgs=()
# 0. the sources: src/main/java less the files that pom.xml's excluded.sources names
rm -rf "$t/src"; cp -r "$base/src/main/java" "$t/src"
for f in ${2:-}; do rm -f "$t/src/$f"; done
for scope in compile runtime provided system test; do
  [ -d "$aars/$scope" ] || continue
  [ "$scope" = test ] && out="$t/test-classes" || out="$t/classes"
  for a in "$aars/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"; rm -rf "$d"; unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$out"
    done
    [ "$scope" = test ] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-era values that aapt v1 rejects: <id name=../> shorthand; format= on android: attrs in styleables
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      # aapt v1 wants an id declared (@+id) before a forward reference (@id) to it
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" "${assets[@]}" \
  -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zalneren.callsautoresponder
PROPS
