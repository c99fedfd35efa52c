#!/usr/bin/env bash
# Run by Maven (antrun) before compiling: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, putting their classes on the class paths (androidx.* ones, Robolectric's, in
# target/aar/test-classes, which surefire adds to the test one); has Debian's aapt make R and
# target/resources.ap_ from src/main/res and the support libraries' resources; and writes the
# test_config.properties by which Robolectric finds them.
set -eu
t=$1 main=$(cd "$(dirname "$0")" && pwd)/src/main
mkdir -p "$t/classes" "$t/aar/test-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
cd "$t/aar"
for a in *.aar; do
  n=${a%.aar}
  rm -rf "$n" && unzip -qo "$a" -d "$n"
  case $n in androidx.*) out=$t/aar/test-classes ;; *) out=$t/classes ;; esac
  [ ! -f "$n/classes.jar" ] || unzip -qo "$n/classes.jar" -x 'META-INF/*' -d "$out"
done
s=com.android.support
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$main/res" \
  -S $s.appcompat-v7/res -S $s.support-compat/res -S $s.coordinatorlayout/res \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf '%s\n' "android_merged_manifest=$main/AndroidManifest.xml" "android_resource_apk=$t/resources.ap_" \
  "android_custom_package=com.dorroto.kpop01" > "$t/test-classes/com/android/tools/test_config.properties"
