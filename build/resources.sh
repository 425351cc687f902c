#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the classes of every AAR that
# dependency:copy-dependencies left in target/aar into target/classes, links the app's,
# Capacitor's and every AAR's resources with Debian's aapt into the resource apk that
# Robolectric reads, generates the libraries' R classes and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar-res" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/assets" "$out/generated-sources/r" "$out/classes/com/android/tools"

dirs=() packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar-res/$name
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] && dirs+=(-S "$dir/res")
done

# aapt v1 takes ids as <item type="id"/>, and API 29's framework has no android:lStar (API 31)
find "$out/aar-res" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"/d' {} +

cp -r src/main/assets/. "$cap/assets/." "$out/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -S "$cap/res" "${dirs[@]}" \
  -A "$out/assets" -F "$out/resources.ap_" -J "$out/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar: put android:lStar
# (0x01010647) back into the styleable, after the other framework attributes
find "$out/generated-sources/r" -name R.java -exec perl -0pi -e '
  if (/ColorStateListItem = \{\s*([^}]*)\}/) {
    my @ids = split /,\s*/, $1 =~ s/\s+$//r;
    my $at = grep { /^0x0101/ } @ids;
    splice @ids, $at, 0, "0x01010647";
    my $list = join ", ", @ids;
    s/ColorStateListItem = \{[^}]*\}/ColorStateListItem = { $list }/;
    s/(ColorStateListItem_\w+ = )(\d+)/$1 . ($2 >= $at ? $2 + 1 : $2)/ge;
    s/(public static (?:final )?int ColorStateListItem_android_alpha)/public static final int ColorStateListItem_android_lStar = $at;\n        $1/;
  }' {} +

cat > "$out/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$top/$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$out/assets
android_custom_package=com.valrotix.eyeclinic
EOF
