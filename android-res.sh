#!/bin/bash
# Android resource/AAR step for a plain-Maven build (no Gradle, no Android SDK).
# Called by exec-maven-plugin in phase generate-sources as:
#   bash android-res.sh <project.basedir> <project.build.directory>
# Reads  <build>/aar/main.txt, <build>/aar/all.txt : ':'-separated AAR paths written by
#        maven-dependency-plugin:build-classpath (includeTypes=aar) in Maven's resolution order.
# Writes <build>/classes/...        classes.jar (+ libs/*.jar) of every compile-scope AAR
#        <build>/test-classes/...   classes.jar of test-only AARs
#        <build>/generated-sources/aapt/**/R.java  app R + one R per AAR package (same ids)
#        <build>/resources.ap_      compiled resources (aapt -F), loaded by Robolectric
#        <build>/test-classes/com/android/tools/test_config.properties  (Robolectric config)
# Needs  Debian packages aapt and android-framework-res, and unzip.
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: needs aapt, android-framework-res and unzip. As root:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

EXPLODED=$OUT/aar/exploded
rm -rf "$EXPLODED" "$OUT/generated-sources/aapt"
mkdir -p "$EXPLODED" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/aapt"

MAIN=" $(tr ':' ' ' < "$OUT/aar/main.txt") "
RES_ARGS=(-S "$BASE/src/main/res")   # leftmost -S wins: app first, then AARs, dependents before dependencies
PACKAGES=()
i=0
for aar in $(tr ':' ' ' < "$OUT/aar/all.txt"); do
  i=$((i + 1))
  # index prefix: android.arch.core:runtime and android.arch.lifecycle:runtime are both runtime-1.1.1.aar
  dir=$EXPLODED/$(printf '%02d' "$i")-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [[ "$MAIN" == *" $aar "* ]]; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ "$dest" = "$OUT/classes" ]; then
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
    # a library whose R.txt is empty has no R class to provide
    if [ -s "$dir/R.txt" ]; then PACKAGES+=("$(manifest_package "$dir/AndroidManifest.xml")"); fi
  fi
done

# -m -J: R.java for the app package and (--extra-packages) for every library package, all with
# the ids of the one resource table that -F writes, so library code finds its resources.
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/generated-sources/aapt" \
  --extra-packages "$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)" \
  -F "$OUT/resources.ap_"

# Robolectric (default binary resources mode) reads this from the test class path.
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$(manifest_package "$BASE/src/main/AndroidManifest.xml")
PROPS
echo "android-res.sh: $(printf "%s\n" "${PACKAGES[@]}" | sort -u | wc -l) library R packages, $(( ${#RES_ARGS[@]} / 2 - 1 )) library res dirs -> $OUT/resources.ap_"
