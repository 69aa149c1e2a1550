#!/bin/bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes, and runs Debian's aapt over src/main/res (plus the res of the AARs
# whose code reads its own R) to write R.java and the binary resource package Robolectric reads.
set -e
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  if [ ! -d "$T/aar/$n" ] || [ "$a" -nt "$T/aar/$n" ]; then
    rm -rf "$T/aar/$n"; mkdir -p "$T/aar/$n"
    (cd "$T/aar/$n" && unzip -qo "../../../$a")
    [ -f "$T/aar/$n/classes.jar" ] && (cd $T/classes && unzip -qo "../aar/$n/classes.jar")
  fi
done
RES="-S src/main/res"
EXTRA=""
for lib in se.emilsjolander.stickylistheaders-2.7.0:se.emilsjolander.stickylistheaders \
           com.android.support.gridlayout-v7-28.0.0:android.support.v7.gridlayout; do
  d=${lib%%:*}; p=${lib##*:}
  if [ -d "$T/aar/$d/res" ]; then RES="$RES -S $T/aar/$d/res"; EXTRA="$EXTRA${EXTRA:+:}$p"; fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  $RES $ASSETS ${EXTRA:+--extra-packages $EXTRA} -I "$FRAMEWORK_RES" -F $T/velrano.ap_
# the first commit has its own com.velrano.Manifest; aapt writes one too for the permission
rm -f $T/generated-sources/r/com/velrano/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/velrano.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.velrano
PROPS
