#!/usr/bin/env bash
# Maven's generate-sources step: puts each AAR's classes on the class path, links the app's resources
# and the AARs' with Debian's aapt into R.java and a resources .ap_, and writes the file Robolectric
# reads to find them. Usage: android-resources.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1
framework=$2
target=$base/target
rm -rf "$target/aar-x" "$target/generated-sources/aapt" "$target/aapt"
mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/aapt" "$target/aapt" \
    "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]
        fi
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The old support library is there for its classes only (Ion 2 refers to them).
    case $package in android.support.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads resources up to Android 10: drop newer folders and syntax it cannot read.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
            -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' \
            -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g'
        # Ids used as @id/x before any @+id/x made them are declared up front.
        declared=$(grep -rhoE '<item (type="id" name|name="[^"]*" type)="[^"]*"' "$dir/res" | grep -oE '"[^"]*"' | tr -d '"' | grep -v '^id$' || true)
        used=$(grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$dir/res" | sed 's|.*/||' | sort -u || true)
        mkdir -p "$dir/res/values"
        {
            echo '<?xml version="1.0" encoding="utf-8"?><resources>'
            comm -23 <(echo "$used") <(echo "$declared" | sort -u) | sed '/^$/d; s|.*|<item type="id" name="&"/>|'
            echo '</resources>'
        } > "$dir/res/values/aapt-ids.xml"
        res_dirs+=(-S "$dir/res")
    fi
    [ -n "$package" ] && packages+=("$package")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'net.melvirix.android.jade' | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/aapt" \
    --custom-package net.melvirix.android.jade --extra-packages "$extra" \
    -F "$target/aapt/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=net.melvirix.android.jade
EOF
