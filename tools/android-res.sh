#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, builds the
# resources with Debian's aapt and writes the libraries' R classes and Robolectric's test config.
# Argument: the android-all jar (not read by aapt: Debian's framework-res.apk stands in for it).
set -euo pipefail
t=target
rm -rf "$t/aar/x" "$t/aar/res" "$t/gen"
mkdir -p "$t/aar/x" "$t/aar/res" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
packages=()
resdirs=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/x/$name"
  unzip -q -o "$aar" -d "$dir"
  out="$t/test-classes"
  [ -f "$t/aar/main/$name.aar" ] && out="$t/classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  # Only the app's own AARs bring resources; each needs its R when its R.txt lists any.
  if [ "$out" = "$t/classes" ] && [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
      cp -r "$dir/res" "$t/aar/res/$name"
      resdirs+=(-S "$t/aar/res/$name")
    fi
  fi
done
# aapt1 with API 29 rejects android:lStar (API 31) and the <id name=".."/> shorthand.
find "$t/aar/res" -name '*.xml' -exec sed -i -e '/<attr[^>]*name="android:lStar"/d' \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
mkdir -p "$t/manifest"
sed -e '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$t/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$t/manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resdirs[@]}" -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.apk"
# The app's R.java is committed with its ids pinned by res/values/public.xml.
rm -f "$t/gen/cn/brirarex/prismera/R.java"
for r in $(find "$t/gen" -name R.java); do
  sed -i 's/^\(\s*public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\3;/' "$r"
done
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$t/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=cn.brirarex.prismera
PROPS
