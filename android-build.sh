#!/bin/bash
# Called by maven-antrun-plugin in phase generate-resources, after maven-dependency-plugin
# (copy-dependencies, includeTypes=aar) has put every AAR of the project into target/aars/.
#  1. unpacks each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#  2. merges the manifests (tools/ManifestMerge.java, JDK single-file program) into target/AndroidManifest.xml
#  3. aapt (v1, Debian package aapt) against Debian's framework-res (API 29):
#     R.java for the app and for every library package, and target/resources.ap_
#  4. javac the R classes into target/classes
#  5. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-26} TARGET_SDK=${TARGET_SDK:-34}
# up to date? (after a dependency change run `mvn clean`: AAR classes are not removed from target/classes)
if [ -f "$T/.android-build.stamp" ] && [ -z "$(find pom.xml "$0" tools src/main/AndroidManifest.xml src/main/res -newer "$T/.android-build.stamp" | head -1)" ]; then
  echo "android-build: up to date"; exit 0
fi
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/gen-r"; mkdir -p "$T/aar" "$T/gen-r" "$T/classes" "$T/test-classes/com/android/tools"
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }  # unzip: 3 s, jar: 20 s
S=(); P=()
for f in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; x "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" "$T/classes"; fi; done
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
# aapt v1 knows neither <id name=".."/> (aapt2 syntax) nor android:lStar (API 31; Debian's framework is API 29)
find "$T"/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
# merged manifest (app + libraries' components/meta-data): Robolectric reads it for providers, services, meta-data
java -DminSdk=$MIN_SDK -DtargetSdk=$TARGET_SDK tools/ManifestMerge.java "$T/AndroidManifest.xml" src/main/AndroidManifest.xml "$T"/aar/*/AndroidManifest.xml
# nor foregroundServiceType="specialUse" (API 34): aapt reads a copy without it, Robolectric the merged manifest itself
mkdir -p "$T/aapt-manifest"; sed 's/ android:foregroundServiceType="specialUse"//' "$T/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt-manifest/AndroidManifest.xml" -S src/main/res "${S[@]}" \
  -I "$FW" -J "$T/gen-r" --extra-packages "$(IFS=:; echo "${P[*]}")" -F "$T/resources.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar on API 31+: alias it to ColorStateListItem_lStar
grep -rl 'ColorStateListItem_lStar' "$T/gen-r" | xargs -r sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#'
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen-r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.calvara.parentapp
PROPS
touch "$T/.android-build.stamp"
echo "android-build: ${#P[@]} AARs, $((${#S[@]} / 2)) res dirs, R for $(find "$T/gen-r" -name R.java | wc -l) packages, ${SECONDS}s"
