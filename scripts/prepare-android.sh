#!/usr/bin/env bash
# Puts the AARs' classes on the class path, makes R.java for the app and the libraries with
# Debian's aapt, and writes the assets, resource apk and test config that Robolectric reads.
# Usage (from Maven, in the project root): prepare-android.sh <framework-res.apk>
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 does not take these aapt2 forms
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  d=$t/aar/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-classes
done
# the app's assets with the embedded jQuery files under the names that WebViewConfigurer lists
rm -rf $t/assets && cp -r src/main/assets $t/assets
w=$t/webjars/META-INF/resources/webjars
cp $w/jquery/3.4.1/jquery.min.js $t/assets/jquery-3.4.1.min.js
cp $w/jquery-mobile/1.4.5/jquery.mobile.min.css $t/assets/jquery.mobile-1.4.5.min.css
cp $w/jquery-mobile/1.4.5/jquery.mobile.min.js $t/assets/jquery.mobile-1.4.5.min.js
cp $w/jquery-ui-touch-punch/0.2.2/jquery.ui.touch-punch.min.js $t/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $t/assets -I "$framework" -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.lorvenix
PROPS
