#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aar
# into target/classes, then builds the resource apk and the R classes with Debian's aapt.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r; mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=(-S $cap/res) pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  # androidx.cardview's R is one of the app's own sources
  [ "$pkg" = androidx.cardview ] || pkgs+=:$pkg
  if [ -d "$d/res" ]; then
    # aapt 1 knows ids in values only as <item type="id">
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
  -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.ap_
