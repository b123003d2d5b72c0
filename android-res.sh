#!/bin/sh
# Run by Maven: unpacks the AARs' classes and links the resources into an apk and R for Robolectric.
set -e
t=$PWD/target
mkdir -p $t/classes/com/android/tools $t/r $t/res
s=
for a in $t/aars/*.aar; do
  unzip -qo $a classes.jar -d $t/jar && unzip -qo $t/jar/classes.jar -d $t/classes -x 'META-INF/*'
  case $a in *appcompat-v7*|*support-compat*|*coordinatorlayout*)
    unzip -qo $a 'res/*' -d $t/res/${a##*/} && s="$s -S $t/res/${a##*/}/res";; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $s \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/app.apk $PWD/src/main/AndroidManifest.xml \
  > $t/classes/com/android/tools/test_config.properties
