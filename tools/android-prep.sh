#!/usr/bin/env bash
# Android part of the Maven build (exec-maven-plugin, phase generate-sources, run from ${basedir}).
# Input: target/aar/{main,test}/*.aar (maven-dependency-plugin copy-dependencies, phase initialize).
#  1. puts the classes of every AAR on the class path: main AARs -> target/classes, test-only -> target/test-classes
#  2. aapt (v1): app res + all AAR res -> target/android/app.ap_ ; R.java of the app (ids pinned by
#     res/values/public.xml) and of every library package -> target/generated-sources/aapt
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
ANDROID_ALL=$1   # android-all jar (ids of the framework attributes newer than Debian's API-29 framework-res)
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
OUT=$T/android; GEN=$T/generated-sources/aapt
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/aar" "$GEN" $T/classes $T/test-classes/com/android/tools

RES=(); PKGS=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    d=$OUT/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    # aapt2-era values files: aapt v1 knows <item type="id" name="x"/>, not <id name="x"/>
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
    # a library whose R.txt is not empty refers to its own R class: have aapt generate it
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

rm -rf $T/classes/META-INF/MANIFEST.MF $T/classes/module-info.class $T/classes/META-INF/versions \
       $T/test-classes/META-INF/MANIFEST.MF $T/test-classes/module-info.class $T/test-classes/META-INF/versions

# Manifest = the app's + the <application> children of ui-test-manifest (declares ComponentActivity for
# createAndroidComposeRule<ComponentActivity>(), as Gradle's debug manifest merge would)
sed -n '/<application>/,/<\/application>/{//!p}' $OUT/aar/*ui-test-manifest*/AndroidManifest.xml > $OUT/extra.xml 2>/dev/null || true
awk -v extra=$OUT/extra.xml '/<\/application>/{while((getline l < extra) > 0) print l} {print}' \
  src/main/AndroidManifest.xml > $OUT/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

# Debian's framework-res.apk is API 29: android:lStar (androidx.core), android:enableOnBackInvokedCallback...
# are missing. Give aapt a second tiny "android" package (0x01, -x) with every attr newer than API 29,
# at its real id taken from android.R$attr of android-all.
mkdir -p $OUT/fwext/res/values
{ echo '<resources>'
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | awk '/static final int/{gsub(";",""); if ($7 >= 16844295) \
    printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $5, $5, $7}'
  echo '</resources>'; } > $OUT/fwext/res/values/attrs.xml
echo '<manifest package="android"/>' > $OUT/fwext/AndroidManifest.xml
aapt package -f -x -M $OUT/fwext/AndroidManifest.xml -S $OUT/fwext/res -F $OUT/fwext/android-ext.apk

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
# -S order = priority: the app's res first; --auto-add-overlay lets later dirs add new resources
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $OUT/AndroidManifest.xml -I "$FW" -I $OUT/fwext/android-ext.apk -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -J "$GEN" --output-text-symbols "$OUT" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F $OUT/app.ap_ 2> >(grep -v -e '^ResourceType W' -e 'Package not found for resource #0101' >&2)   # the split "android" package makes aapt chatty

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$OUT/AndroidManifest.xml
android_resource_apk=$PWD/$OUT/app.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: ${#PKGS[@]} library R classes, $(( ${#RES[@]} / 2 )) library res dirs, $OUT/app.ap_"
