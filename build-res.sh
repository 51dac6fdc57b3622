#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aar/{main,test}/<artifactId>.aar. Needs: apt-get install aapt android-framework-res unzip
#  1. unpacks each AAR to target/aar/{main,test}/<artifactId>/ and puts its classes.jar contents on the class
#     path (target/classes for main, target/test-classes for test-only AARs);
#  2. packages app res + AAR res with Debian's aapt into target/navis.ap_ (for Robolectric);
#  3. generates the library R classes (androidx.core.R, androidx.compose.ui.R, ...) into
#     target/generated-sources/aapt with the ids of that same table;
#  4. checks that the committed win/evilfox/navis/R.java matches the packaged table.
# The core stand-ins in stubs/ (xray, hysteria) are packaged as the assets cores/armeabi-v7a/*, the ABI that
# CoreBundle.abi() gives under Robolectric.
set -euo pipefail
BASE=$(cd "$(dirname "$0")" && pwd)
T=$BASE/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

# 1. unpack each AAR, put its classes on the class path
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: some names absent
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  done
done

# 2. resources: copy AAR res (aapt 1 does not know the aapt 2 `<id name=".."/>` tag)
rm -rf "$T/aar-res" "$T/assets" "$T/generated-sources/aapt" "$T/aapt"; mkdir -p "$T/aar-res" "$T/generated-sources/aapt" "$T/aapt/r"
S=(); PKGS=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  d=${d%/}; [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs an R class if its R.txt is not empty
  [ -s "$d/R.txt" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ]; then
    n=$(basename "$(dirname "$d")")-$(basename "$d"); cp -r "$d/res" "$T/aar-res/$n"
    find "$T/aar-res/$n" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    S+=(-S "$T/aar-res/$n")
  fi
done

# Debian's framework-res is API 29. Newer framework attrs that AARs or the manifest use are given to aapt
# through a tiny extra 'android' package (-x: package id 0x01) that re-declares them with their real public
# ids; it must be the FIRST -I. lStar: API 31 (androidx.core); foregroundServiceType: flags added up to API 34.
mkdir -p "$T/aapt/shim/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/aapt/shim/AndroidManifest.xml"
cat > "$T/aapt/shim/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x0101064f"/>
  <attr name="foregroundServiceType">
    <flag name="dataSync" value="0x01"/><flag name="mediaPlayback" value="0x02"/><flag name="phoneCall" value="0x04"/>
    <flag name="location" value="0x08"/><flag name="connectedDevice" value="0x10"/><flag name="mediaProjection" value="0x20"/>
    <flag name="camera" value="0x40"/><flag name="microphone" value="0x80"/><flag name="health" value="0x100"/>
    <flag name="remoteMessaging" value="0x200"/><flag name="systemExempted" value="0x400"/><flag name="shortService" value="0x800"/>
    <flag name="mediaProcessing" value="0x2000"/><flag name="specialUse" value="0x40000000"/>
  </attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$T/aapt/shim/AndroidManifest.xml" -S "$T/aapt/shim/res" -F "$T/aapt/android-shim.apk"

mkdir -p "$T/assets/cores/armeabi-v7a"
cp "$BASE/stubs/xray" "$BASE/stubs/hysteria" "$T/assets/cores/armeabi-v7a/"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" -A "$T/assets" \
  -I "$T/aapt/android-shim.apk" -I "$FW" \
  -J "$T/aapt/r" --extra-packages "$EXTRA" \
  -F "$T/navis.ap_" 2> >(grep -v 'ResourceType W' >&2)

# 3. library R classes -> compiled by javac; the app's own R is the committed one
cp -r "$T/aapt/r/." "$T/generated-sources/aapt/"
rm -rf "$T/generated-sources/aapt/win"

# 4. the committed R must match the packaged table
gen=$T/aapt/r/win/evilfox/navis/R.java
fail=0
while read -r name val; do
  grep -q "int$name=$val;" <(tr -d ' ' < "$gen") || { echo "R.java: $name=$val not in packaged table" >&2; fail=1; }
done < <(sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(0x[0-9a-f]*\);.*/\1 \2/p' "$BASE/src/main/java/win/evilfox/navis/R.java")
[ $fail = 0 ] || exit 1
echo "build-res: $(( ${#S[@]} / 2 )) AAR res dirs, ${#PKGS[@]} library R classes, $(unzip -l "$T/navis.ap_" | tail -1 | awk '{print $2}') files in navis.ap_"
