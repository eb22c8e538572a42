#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: classes into target/classes, res into the aapt call,
# then makes R.java for the app package, com.galberia and every AAR package, and the resource apk.
set -euo pipefail
app=$1
cd "$(dirname "$0")/.."
t=target
if [ ! -f $t/aar-x/.stamp ] || [ -n "$(find $t/aars -newer $t/aar-x/.stamp -name '*.aar')" ]; then
  rm -rf $t/aar-x; mkdir -p $t/aar-x $t/classes
  for a in $t/aars/*.aar; do
    n=$(basename "$a" .aar); d=$t/aar-x/$n; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x "META-INF/*" >/dev/null 2>&1 || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$d/res" -path '*values*' -name '*.xml' -exec perl -0pi -e 's#(<declare-styleable[^>]*>.*?</declare-styleable>)#my $x=$1; $x=~s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; $x=~s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g; $x#gse' {} +
      find "$d/res" -name '*.xml' ! -path '*values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  done
  # AARs only the tests use (Robolectric's androidx.test): classes only, for the test class path
  mkdir -p $t/test-classes
  for a in $t/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$a")" ] && continue
    d=$t/aar-x/test-$(basename "$a" .aar); mkdir -p "$d"; unzip -q -o "$a" classes.jar -d "$d" || continue
    unzip -q -o "$d/classes.jar" -d $t/test-classes -x "META-INF/*" >/dev/null 2>&1 || true
    rm -rf "$d"
  done
  touch $t/aar-x/.stamp
fi
resargs=(); pkgs=(com.galberia)
for d in $t/aar-x/*/; do
  d=${d%/}; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); pkgs+=("$pkg")
  elif [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
done
mkdir -p src/main/assets
rm -rf $t/r-new; mkdir -p $t/r-new
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/r-new \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_.new
mv -f $t/resources.ap_.new $t/resources.ap_
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources; mv $t/r-new $t/generated-sources/r
