#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): unpacks the AARs that Maven copied into target/aar,
# puts their classes on the class path (test-only AARs into target/aar/test-classes, which surefire adds), compiles the app's
# and the libraries' resources with Debian's aapt into target/resources.ap_ and R.java into
# target/gen, and writes the test_config.properties that tells Robolectric where they are.
set -e
t=target; pkg=$1; framework=$2
rm -rf $t/aar/x $t/gen; mkdir -p $t/aar/x $t/aar/test-classes $t/gen $t/classes $t/test-classes/com/android/tools
res=(); pk=()
for a in $t/aar/test/*.aar; do
  n=$(basename $a .aar); d=$t/aar/x/$n
  unzip -qo $a -d $d
  if [ -e $t/aar/main/$n.aar ]; then
    out=$t/classes
    [ -d $d/res ] && res+=(-S $d/res)
    pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  else
    out=$t/aar/test-classes
  fi
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages $(IFS=:; echo "${pk[*]}") \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $framework -J $t/gen -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n' \
  $PWD/$t/resources.ap_ $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets $pkg \
  > $t/test-classes/com/android/tools/test_config.properties
