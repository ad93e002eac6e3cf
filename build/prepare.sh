#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (their classes into target/classes, or
# target/test-classes for test-only ones), links the resources and assets with aapt into R and
# target/resources.ap_, writes BuildConfig (DEV from $1) and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
dev=${1:-false}
t=$PWD/target
gen=$t/generated-sources/android
rm -rf "$t/aar/x" "$gen"
mkdir -p "$t/aar/x" "$gen/com/talvira/webborwer" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [[ $aar == "$t"/aar/test/* ]] && out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$gen/com/talvira/webborwer/BuildConfig.java" <<JAVA
package com.talvira.webborwer;

public final class BuildConfig {
    public static final boolean DEV = $dev;
}
JAVA
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.talvira.webborwer
PROPS
