#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) after the AARs are copied into target/aars: their
# classes go into target/classes (target/test-classes for those under aars/test), their resources
# are linked with the app's by Debian's aapt into the R classes and the resource package that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$aars/assets"
rm -rf "$aars/x" "$aars/res"
res_args=()
packages=()
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/x/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  case "$aar" in "$aars"/test/*) classes=$target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    mkdir -p "$aars/res"
    cp -r "$dir/res" "$aars/res/$name"
    find "$aars/res/$name" -name '*.xml' -exec sed -E -i -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$aars/res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$aars/assets" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$aars/assets
android_resource_apk=$target/resources.ap_
android_custom_package=ru.ralnenix.photocleaner
PROPS
