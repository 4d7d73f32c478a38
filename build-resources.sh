#!/usr/bin/env bash
# Run by Maven: unpacks the AARs, packages the resources with aapt, points Robolectric at them.
set -euo pipefail
t=$PWD/target
res=() packages=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  # Debian's aapt (v1) knows no aapt2 shorthand <id name="x"/>.
  [ -d "$d/res" ] && res+=(-S "$d/res") && find "$d/res" -path '*/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done

# android:lStar (API 31) at its real id, which the API 29 framework-res.apk lacks.
mkdir -p "$t/lstar/res/values"
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$t/lstar/res/values/lstar.xml"
aapt package -x -f -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk"

rm -rf "$t/r" && mkdir -p "$t/r"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J "$t/r" -F "$t/resources.ap_" 2> >(grep -v "^ResourceType W" >&2)
# The committed R.java stays the app's R.
rm "$t/r/com/belsanix/fieldops/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.belsanix.fieldops
EOF
