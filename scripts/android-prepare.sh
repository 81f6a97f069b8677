#!/usr/bin/env bash
# Unpacks the AndroidX AARs that maven-dependency-plugin copied (classes into target/classes or
# target/test-classes, res/ into target/aar/<name>) and compiles the app's resources with aapt:
# target/resources.ap_ for Robolectric and the libraries' R classes under generated-sources/aapt.
# The app's own R is the committed R.java; the one aapt writes for it is discarded.
set -euo pipefail
target=${1:?target dir}
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/aapt"

unpack() { # $1 = main|test, $2 = classes dir
  for aar in "$target/aars/$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$1/$name"
    if [ ! -f "$dir/.done" ] || [ ! -d "$2" ]; then
      rm -rf "$dir"; mkdir -p "$dir" "$2"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
      # aapt v1 reads neither <id name=".."/> nor android:lStar (API 29 has no lStar)
      find "$dir" -path '*/res/values*' -name '*.xml' | while read -r xml; do
        sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
               -e 's#<id name="\([^"]*\)"\s*></id>#<item type="id" name="\1"/>#g' \
               -e '/<attr name="android:lStar"\s*\/>/d' "$xml"
      done
      touch "$dir/.done"
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/pl/meldador/intercom/R.java"
