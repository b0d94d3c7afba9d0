#!/bin/bash
# Run by Maven at generate-resources. Unpacks the androidx AARs and jars that the dependency plugin
# copied to target/libs (their classes into target/classes, the test ones into target/test-classes),
# then packages the app's and the libraries' resources with Debian's aapt2 into
# target/resources.ap_ for Robolectric and compiles the libraries' R classes. The app's own R.java
# is the committed one.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat $T/r-gen
mkdir -p $T/aar $T/flat $T/r-gen $T/classes $T/test-classes
aapt2 compile --dir src/main/res -o $T/flat/app.zip
links=(-R $T/flat/app.zip)
pkgs=()
for scope in main test; do
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  for f in $T/libs/$scope/*; do
    n=$(basename "$f")
    if [ "${n%.aar}" = "$n" ]; then unzip -qo "$f" -d $out; continue; fi
    d=$T/aar/${n%.aar}
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # framework-res.apk is API 29: it does not know the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i '/"android:lStar"/d' {} +
      aapt2 compile --dir "$d/res" -o "$T/flat/${n%.aar}.zip"
      links+=(-R "$T/flat/${n%.aar}.zip")
    fi
  done
done
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay -A src/main/assets \
  "${links[@]}" -o $T/resources.ap_ --java $T/r-gen \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# A module-info.class in an output folder would put the tests on the module path.
find $T/classes $T/test-classes -name module-info.class -delete
rm -rf $T/r-gen/org/telvirel
javac -nowarn -d $T/classes $(find $T/r-gen -name '*.java')
