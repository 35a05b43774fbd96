# Unpacks the AARs into target/classes and runs aapt over the app's and the AARs' res (R and target/resources.ap_); run by the build.
set -e
cd "$(dirname "$0")"
mkdir -p target/generated-sources/r target/classes
res="" pk=""
for a in target/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf ../$(basename $a))
  (cd target/classes && jar xf ../../$d/classes.jar)
  [ -d $d/res ] && res="$res -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pk#:}" -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
