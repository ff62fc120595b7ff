#!/bin/bash
# Puts each AAR's classes on the class path and runs Debian's aapt once: R for the app and for every
# library with resources, and the resource APK (with the assets) that Robolectric loads.
# Run by Maven in generate-sources: build/android.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=() packages=()
for scope in main test; do
  out=$target/classes; [[ $scope == test ]] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d "$out"
    done
    [[ $scope == main && -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]] || continue
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # These two R classes stand in src/main/java.
    case $package in androidx.lifecycle.runtime|androidx.savedstate) ;; *) packages+=("$package") ;; esac
  done
done

# Each language pack ships as asset <path part>/chefchili.zip, zipped here from src/main/language-packs
# (git keeps no binary files in this project).
rm -rf "$target/assets"
for pack in "$base"/src/main/language-packs/*/; do
  mkdir -p "$target/assets/$(basename "$pack")"
  jar cfM "$target/assets/$(basename "$pack")/chefchili.zip" -C "$pack" .
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$target/assets" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/app.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.eduven.cc.ketogenic
EOF
