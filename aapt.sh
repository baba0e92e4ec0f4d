#!/usr/bin/env bash
# The build's resource step (pom.xml runs it): installs Capacitor, packages the app's, Capacitor's and
# the AARs' res into target/res.apk for Robolectric, makes the libraries' R classes in target/gen and
# puts the AARs' classes into target/classes.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
t=$PWD/target c=$PWD/node_modules/@capacitor/android/capacitor/src/main
S="-S src/main/res -S $c/res" P=com.getcapacitor.android
mkdir -p $t/classes $t/gen $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
  d=${a%.aar}; v=$d/res/values/values.xml
  unzip -qo $a -d $d && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # Android 10's aapt knows no android:lStar and reads ids only as <item type="id"/>
  [ ! -f $v ] || sed -i '/android:lStar/d; s/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/' $v
  S="$S -S $d/res" P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# nor android:dataExtractionRules (API 31)
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S --extra-packages $P -J $t/gen -F $t/res.apk
rm $t/gen/org/landavel/steuertool/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  $t/res.apk $t/AndroidManifest.xml $c/assets > $t/test-classes/com/android/tools/test_config.properties
