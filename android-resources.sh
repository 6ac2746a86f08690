#!/usr/bin/env bash
# The part of an Android build that Maven lacks: unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes), and has aapt compile the resources into
# target/resources.ap_ and write R for the app and each library, beside a BuildConfig.
set -e
out=target/generated-sources/android
rm -rf target/aar-unpacked "$out"
mkdir -p target/aar-unpacked target/classes "$out/jp/co/calnetro/chararu"
res=() packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ $? = 11 ]
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name="x"/>
        find "$dir/res" -name 'values*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$out/jp/co/calnetro/chararu/BuildConfig.java" <<JAVA
package jp.co.calnetro.chararu;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
JAVA
