#!/usr/bin/env bash
# Resource step of the Maven build (called by maven-antrun in generate-sources):
# unpacks the AARs onto the class paths, links src/main/res with their res/ by Debian's aapt,
# and writes Robolectric's test_config.properties.  Usage: build-res.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(readlink -f "$1"); framework=$2
root=$(pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

unpack() { # $1 folder of .aar files, $2 class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    # aapt v1 does not know aapt2's <id name="..."/> shorthand.
    for values in "$dir"/res/values*/*.xml; do
      if [ -e "$values" ]; then sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$values"; fi
    done
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# Core 1.8 uses android:attr/lStar and the manifest android:dataExtractionRules (API 31), which
# Debian's older framework-res.apk lacks: a tiny package="android" declares them with their ids.
lstar="$target/lstar"
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  cat > "$lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
EOF
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"
fi

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" -I "$lstar/lstar.apk" \
  "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" 2> "$target/aapt.log" \
  || { grep -v '^ResourceType W' "$target/aapt.log"; exit 1; }
# The hand-written src/main/java/com/prinevik/app/R.java stays the app's R.
mkdir -p "$target/generated-r-app"
mv -f "$target/generated-sources/r/com/prinevik/app/R.java" "$target/generated-r-app/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.prinevik.app
EOF
