#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path, and has aapt make R and the resource APK.
set -euo pipefail
t=target
rm -rf $t/aar/res $t/generated-sources/r
mkdir -p $t/aar/res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/res/$name
  # AARs that only the tests use (androidx.test's monitor) go to the test class path.
  classes=$t/test-classes; [ -e "$t/aar/main/$name.aar" ] && classes=$t/classes
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# This aapt (API 29) does not read three newer forms that the AARs use: rewrite them.
find $t/aar/res -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
  -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
  -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g'
find $t/aar/res -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/app-resources.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "android_resource_apk=$PWD/$t/app-resources.apk" > $t/test-classes/com/android/tools/test_config.properties
