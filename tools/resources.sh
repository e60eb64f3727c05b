#!/usr/bin/env bash
# Unpacks the AARs, builds target/resources.ap_ with aapt v1, library R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD T=$PWD/target W=$PWD/target/aapt M=src/main/AndroidManifest.xml
RJ="src/main/java/com/zalroria/kplayer/R.java src/main/java/com/zalroria/legacypathpicker/R.java"
[ -f $T/resources.ap_ ] && [ -z "$(find pom.xml tools $M src/main/res $RJ -newer $T/resources.ap_)" ] && exit 0
rm -rf $W && mkdir -p $W/gen/values $W/r $T/classes $T/test-classes/com/android/tools
S=() P=()
for a in $(sed -n 's#.*<artifactId>\([^<]*\)</artifactId><version>\([^<]*\)</version><type>aar.*#\1-\2#p' pom.xml); do
  d=$W/aar/$a && mkdir -p $d && unzip -qo $T/aar/$a.aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] && S+=(-S $d/res)
done
for f in $T/aar-test/*.aar; do unzip -qo $f classes.jar -d $W && unzip -qo $W/classes.jar -d $T/test-classes; done
find $W/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
find $W/aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
# Pin the committed R.java ids: public entries for what src/main/res defines, every id declared in ids.xml.
{ find src/main/res -mindepth 2 -type f ! -path '*/values*' | sed 's#.*/res/\([a-z]*\)[^/]*/\([^.]*\).*#\1 \2#'
  cat src/main/res/values*/*.xml | sed -nE 's/.*<(color|drawable|string|style) name="([^"]*)".*/\1 \2/p
    s/.*<item [^>]*name="([^"]*)"[^>]*type="([a-z]*)".*/\2 \1/p; s/.*<item [^>]*type="([a-z]*)"[^>]*name="([^"]*)".*/\1 \2/p' | tr . _
} > $W/defined
awk -v ids=$W/gen/values/ids.xml -v pub=$W/gen/values/public.xml '
  FILENAME == ARGV[1] { def[$0]; next }
  / class [a-z]+ / { t = $0; sub(/.* class /, "", t); sub(/ .*/, "", t) }
  $3 == "int" && $5 == "=" && !seen[t, $4]++ { v = $6 + 0; n = $4
    if (t == "id") print "<item type=\"id\" name=\"" n "\"/>" > ids; else if (!((t " " n) in def)) next
    if (t == "style") gsub(/_/, ".", n)
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v > pub }
  END { print "</resources>" > ids; print "</resources>" > pub }' $W/defined $RJ
sed -i '1i <resources>' $W/gen/values/ids.xml $W/gen/values/public.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $M -I $T/android-14.jar -S src/main/res -S $W/gen "${S[@]}" \
  --custom-package androidx.core -J $W/r -F $W/resources.ap_
# One full R in androidx.core; other library packages' R classes extend its inner classes.
F=$W/r/androidx/core/R.java
sed -i 's/public static final class/public static class/' $F
for p in $(printf '%s\n' "${P[@]}" | sort -u); do
  q=${p//.//}; [ $p = androidx.core ] || [ -f src/main/java/$q/R.java ] && continue
  mkdir -p $W/r/$q && { echo "package $p; public final class R {"
    grep -o 'public static class [a-z]*' $F | sed 's#.* \(.*\)#public static final class \1 extends androidx.core.R.\1 {}#'; echo "}"; } > $W/r/$q/R.java
done
javac -nowarn -d $T/classes $(find $W/r -name R.java)
printf '%s\n' "android_merged_manifest=$B/$M" "android_resource_apk=$T/resources.ap_" "android_merged_assets=$B/src/main/assets" \
  android_custom_package=com.zalroria.kplayer > $T/test-classes/com/android/tools/test_config.properties
mv $W/resources.ap_ $T/
