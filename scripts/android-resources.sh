#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for linking) and links the app's,
# Capacitor's and the libraries' resources in one aapt run: R.java for every package and app.ap_.
# Usage (from Maven, in the project folder): android-resources.sh CAPACITOR_MAIN FRAMEWORK_RES_APK
set -euo pipefail
capacitor=$1
framework=$2
target=target
rm -rf "$target/aar" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/assets"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 'module-info.class'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # This aapt rejects <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
    fi
done

cp -r src/main/assets/. "$target/assets/"
cp -r "$capacitor/assets/." "$target/assets/"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" -A "$target/assets" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/app.ap_"
