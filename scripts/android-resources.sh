#!/bin/sh
# Run by Maven (antrun, generate-sources): puts each AAR's classes.jar onto the class path and makes
# R.java and the resource apk with Debian's aapt.
# Usage: android-resources.sh AAR_DIR CLASSES TEST_CLASSES R_DIR RESOURCE_APK FRAMEWORK_RES
set -e
aars=$1; classes=$2; test_classes=$3; r_dir=$4; apk=$5; framework=$6

unpack() {
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d="${a%.aar}"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  done
}
unpack "$aars/main" "$classes"
unpack "$aars/test" "$test_classes"

# The tests play the app that embeds the SDK: their string resources join the resource apk.
res=""; packages=""
[ -d src/test/res ] && res="-S src/test/res"
for d in "$aars"/main/*/; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && packages="$packages${packages:+:}$p"
done
mkdir -p "$r_dir"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "$packages" -I "$framework" -J "$r_dir" -F "$apk"
