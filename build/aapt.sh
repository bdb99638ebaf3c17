#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files: their classes (and libs/*.jar) go into
# target/classes, which is on the compile and test class path; their res/ go to Debian's aapt, which
# writes R.java for the app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes"
res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar-files/*.aar; do
    aar=$target/aar/$(basename "$file" .aar)
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar"
        unzip -q -o "$file" -d "$aar"
        for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        # aapt v1 refuses a format on an android: attribute (constraintlayout declares some)
        [ -d "$aar/res" ] && find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            '/<attr[^>]*name="android:/s/ format="[^"]*"//' {} +
    fi
    [ -d "$aar/res" ] || continue
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$target/resources.ap_"
