#!/bin/bash
# Android build step that Maven runs in generate-sources: puts the classes of the AARs that Maven
# copied to target/aar onto the class path (target/classes, test AARs into target/test-classes) and
# makes R and the resources apk with Debian's aapt from src/main/res and every AAR's res.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes
# Classes extracted by an earlier run go first, so that stale ones shadow no new jar.
for list in $T/aar-main.list $T/aar-test.list; do
  [ -f $list ] && (cd $( [ $list = $T/aar-main.list ] && echo $T/classes || echo $T/test-classes ) && xargs -r rm -f < $list) || true
done
res=() packages=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  : > $T/aar-$scope.list
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$out"
      unzip -Z1 "$jar" | grep -v '/$' | grep -v '^META-INF/' >> $T/aar-$scope.list
    done
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.apk
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
PROPS
