#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that maven-dependency-plugin copied
# to target/aar on the class path (target/classes, test AARs into target/test-classes), builds the
# resource package with Debian's aapt (app res + the library res read at run time + every library's
# view-tag ids), generates the library R classes, and writes the test_config.properties through
# which Robolectric finds the package, manifest and assets.
set -euo pipefail
out=$1
work=$out/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work/ids/values" "$work/aapt" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

packages=()
res_dirs=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  case $name in
    androidx.test.*|*ui-test*) classes=$out/test-classes ;;
    *) classes=$out/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -f "$dir/R.txt" ] && awk '$2 == "id" { print $3 }' "$dir/R.txt" >> "$work/ids.txt"
  case $name in
    *.ui-android-*|*.material3-android-*|*.foundation-android-*|*.startup-runtime-*) res_dirs+=(-S "$dir/res") ;;
  esac
done

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  sort -u "$work/ids.txt" | sed 's/.*/    <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$work/ids/values/ids.xml"

# aapt's framework (API 29) has no android:dataExtractionRules (API 31): it links a copy without it.
# The copy also declares the ComponentActivity that Compose tests host; Robolectric reads it.
sed -e 's/ *android:dataExtractionRules="[^"]*"//' \
    -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
    src/main/AndroidManifest.xml > "$work/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$work/aapt/AndroidManifest.xml" -S src/main/res "${res_dirs[@]}" -S "$work/ids" \
  -I "$framework" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$work/resources.ap_"
# The app's own R.java stays in src/main/java.
rm -f "$out/generated-sources/r/cn/valviren/bizhichongyuan/R.java"

mkdir -p "$work/assets"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.ap_
android_merged_manifest=$work/aapt/AndroidManifest.xml
android_merged_assets=$work/assets
android_custom_package=cn.valviren.bizhichongyuan
PROPS
