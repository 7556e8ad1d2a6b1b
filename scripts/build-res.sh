#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): unpacks each AAR that Maven copied to $1,
# puts its classes.jar into $2 (the class path) and runs Debian's aapt over the app's resources and
# those of every AAR, writing the R classes to $3 and the resources apk to $4.
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" "$classes"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$classes/META-INF"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$apk"
