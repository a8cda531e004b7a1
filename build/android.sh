#!/bin/sh
# Build step (generate-sources): the support library's classes from its AARs, R and the resource
# package from src/main/res (Debian's aapt), and the config that tells Robolectric where they are.
set -e
res_apk_framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/aar-jars $t/generated-sources/r $t/test-classes/com/android/tools
for a in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "$a" .aar)
  unzip -o -q -p "$a" classes.jar > $t/aar-jars/$n.jar
  case "$a" in
    $t/test-aars/*) (cd $t/test-classes && jar xf ../aar-jars/$n.jar) ;;
    *) (cd $t/classes && jar xf ../aar-jars/$n.jar) ;;
  esac
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m -J $t/generated-sources/r --custom-package sollerix.lib \
  -M src/main/AndroidManifest.xml -S src/main/res $assets -I "$res_apk_framework" -F $t/resources.ap_
here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$t/resources.ap_
CONF
