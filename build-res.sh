#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each AAR's classes into target/classes, links the app's and
# the libraries' res/ with Debian's aapt into R classes and target/resources.ap_, and tells
# Robolectric where they are.
set -euo pipefail
T=target
APK=$T/resources.ap_
if [ -f "$APK" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aars -newer "$APK" | head -1)" ]; then exit 0; fi
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes/com/android/tools
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # aapt 10 rejects these forms; the unpacked copy is rewritten.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-crunch --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $APK
find $T/gen -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$APK" \
  > $T/classes/com/android/tools/test_config.properties
