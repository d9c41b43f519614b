#!/usr/bin/env bash
# Unpacks target/aar/*.aar (classes into target/classes), then builds R.java and target/resources.ap_ with aapt.
set -euo pipefail
[ -f target/resources.ap_ ] && [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res src/main/assets -newer target/resources.ap_ 2>/dev/null)" ] && exit 0
S=() P=() A=()
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  grep -qs name= "$d/res/values/values.xml" || continue
  sed -i -E 's/format="[^"]*" (name="android:)/\1/g' "$d"/res/values/values.xml
  S+=(-S "$d/res") P+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
[ ! -d src/main/assets ] || A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${S[@]}" "${A[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" -J target/generated-sources/r -F target/resources.ap_
