#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the Android resources with Debian's aapt:
# target/resources.ap_ (the resource apk Robolectric loads) and the R classes of the AARs' packages.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt" "$target/aar-res"
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    case $aar in "$target"/test-aars/*) out=$target/test-classes ;; *) out=$target/classes ;; esac
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
done
res_args=()
packages=()
for dir in "$target"/aars/*/; do
    dir=${dir%/}
    [ -f "$dir/AndroidManifest.xml" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] || continue
    copy=$target/aar-res/$(basename "$dir")
    rm -rf "$copy" && cp -r "$dir/res" "$copy"
    # Debian's aapt reads <id name="x"/> only as <item type="id" name="x"/>.
    find "$copy" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$copy")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -m -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The library's own R.java is the one compiled.
rm -f "$target/generated-sources/aapt/com/privonor/android/mobile/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.privonor.android.mobile
PROPS
