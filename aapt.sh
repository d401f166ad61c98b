#!/bin/sh
# The build's Android part: fetches @capacitor/android, puts the aars' classes in target/classes, and has Debian's
# aapt (API 29) make target/r/**/R.java and target/app.ap_ (read by Robolectric).
set -e
[ -f node_modules/@capacitor/android/package.json ] || npm ci --no-audit --no-fund
cap=../node_modules/@capacitor/android/capacitor/src/main
cd target
res= pkgs=com.getcapacitor.android
for a in aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/res ] || res="$res -S $d/res"
  [ ! -s $d/R.txt ] || pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt v1 knows no <id name=".."/>, API 29 no android:lStar and no foregroundServiceType specialUse
sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e 's#<attr name="android:lStar"/>##g' aar/*/res/values/values.xml
sed 's/android:foregroundServiceType="specialUse"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
mkdir -p r
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res -S $cap/res $res -A $cap/assets -J r -F app.ap_ --extra-packages $pkgs
# core reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar
sed -i 's/\(int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' $(find r -name R.java)
