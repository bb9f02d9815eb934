#!/usr/bin/env bash
# Run by Maven before compiling: Debian's aapt links the app's res with the AARs' res into the
# libraries' R classes and the resource table that Robolectric loads; the AARs' classes go on the
# class path (test-only AARs on the test class path).
set -euo pipefail
t=target
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar) dir="$t/aar/unpacked/$name"
    classes="$t/classes"
    [ -f "$t/aar/main/$name.aar" ] || classes="$t/test-classes"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    [ -f "$t/aar/main/$name.aar" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt1 rejects the values shorthand <id name=".."/>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed R classes stand for these three packages
rm "$t/generated-sources/r/com/galnezo/royaliptv2/R.java" \
   "$t/generated-sources/r/androidx/lifecycle/runtime/R.java" \
   "$t/generated-sources/r/androidx/lifecycle/viewmodel/savedstate/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.galnezo.royaliptv2
PROPS
