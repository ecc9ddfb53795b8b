#!/usr/bin/env bash
# Android part of the Maven build (antrun calls it in the initialize phase):
#  1. unzip every AAR that maven-dependency-plugin copied to target/aar-files/ into target/aars/<name>/
#  2. put every AAR's classes.jar (+ libs/*.jar) into target/classes: that dir is on every class path Maven builds
#     (kotlinc, javac, surefire, exec). The AAR classes are unzipped once into target/aar-classes, and
#     target/classes is laid anew from them on every build, so no class of a file that left the build stays behind
#  3. make the -I framework for aapt: resources.arsc of android-all 14 (unpacked by the POM) zipped as an apk
#     (Debian's framework-res.apk is API 29: no lStar & co, see REPORT.md); FRAMEWORK_RES=... overrides
#  4. rewrite AAR res for aapt1 (tools/ResFix.java) and pin resource type ids (attr = 0x04, slot 0x01 empty)
#  5. aapt package: R.java for the app and every library package (--extra-packages) -> target/generated-sources/r,
#     and target/resources.ap_ (binary resources for Robolectric)
# usage: android-prep.sh <project basedir> <build dir> <classes dir>
set -euo pipefail
BASE=$1; OUT=$2; CLASSES=$3
AARS="$OUT/aars"
AARCLASSES="$OUT/aar-classes"
mkdir -p "$AARS" "$AARCLASSES"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }

# 1+2
for aar in "$OUT"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  d="$AARS/$(basename "$aar" .aar)"
  [ -f "$d/.done" ] && [ "$d/.done" -nt "$aar" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$AARCLASSES" >/dev/null; fi
  done
  touch "$d/.done"
done

rm -rf "$CLASSES"; mkdir -p "$CLASSES"; cp -a "$AARCLASSES/." "$CLASSES/"

# 3
if [ -n "${FRAMEWORK_RES:-}" ]; then
  FRAMEWORK=$FRAMEWORK_RES; MAXAPI=${FRAMEWORK_API:-29}
else
  FRAMEWORK="$OUT/framework-res-34.apk"; MAXAPI=34
  if [ ! -f "$FRAMEWORK" ]; then
    [ -f "$OUT/framework-34/resources.arsc" ] || { echo "missing $OUT/framework-34/resources.arsc (dependency:unpack of android-all 14)" >&2; exit 1; }
    (cd "$OUT/framework-34" && jar --create --no-manifest --no-compress --file "$FRAMEWORK" resources.arsc AndroidManifest.xml)
  fi
fi
attrs="$OUT/framework-attrs-$MAXAPI.txt"
[ -s "$attrs" ] || aapt dump resources "$FRAMEWORK" 2>/dev/null | sed -n 's/^ *spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$attrs"

# 4a: aapt2-era AAR res -> aapt1-compatible copies (<aar>/res-aapt1/)
java -DmaxApi="$MAXAPI" "$BASE/tools/ResFix.java" "$attrs" "$AARS"/*/

# 4b: aapt1 aborts ("First type is not attr!") unless attr is type 0x01 or type slot 0x01 stays empty.
# The app's public.xml pins attr to type 0x04 (aapt2's layout), so pin every other type to a free id >= 0x02
# with one dummy entry each (generated res dir, lowest priority).
pins="$OUT/res-pins/values"; rm -rf "$OUT/res-pins"; mkdir -p "$pins"
declare -A used_type=()
pub="$BASE/src/main/res/values/public.xml"
if [ -f "$pub" ]; then
  while read -r t id; do used_type[$t]=$id; done < <(sed -n 's/.*type="\([a-z]*\)".*id="0x7f\([0-9a-fA-F][0-9a-fA-F]\).*/\1 \2/p' "$pub" | sort -u)
fi
if [ ${#used_type[@]} -gt 0 ] && [ "${used_type[attr]:-01}" != "01" ]; then
  taken=" ${used_type[*]} "; next=2
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for t in anim animator array attr bool color dimen drawable font fraction id integer interpolator layout menu mipmap plurals raw string style transition xml; do
      [ -n "${used_type[$t]:-}" ] && continue
      while [[ "$taken" == *" $(printf %02x $next) "* ]]; do next=$((next+1)); done
      n="zz_type_pin_$t"
      case $t in
        attr) echo "  <attr name=\"$n\" format=\"string\"/>";;
        bool) echo "  <bool name=\"$n\">false</bool>";;
        color) echo "  <color name=\"$n\">#00000000</color>";;
        dimen) echo "  <dimen name=\"$n\">0dp</dimen>";;
        fraction) echo "  <fraction name=\"$n\">1%</fraction>";;
        id) echo "  <item type=\"id\" name=\"$n\"/>";;
        integer) echo "  <integer name=\"$n\">0</integer>";;
        string) echo "  <string name=\"$n\">pin</string>";;
        style) echo "  <style name=\"$n\"/>";;
        array) echo "  <array name=\"$n\"/>";;
        plurals) echo "  <plurals name=\"$n\"><item quantity=\"other\">pin</item></plurals>";;
        drawable) echo "  <drawable name=\"$n\">#00000000</drawable>";;
        *) echo "  <item type=\"$t\" name=\"$n\">@null</item>";;
      esac
      printf '  <public type="%s" name="%s" id="0x7f%02x0000"/>\n' "$t" "$n" "$next"
      taken="$taken$(printf %02x $next) "; next=$((next+1))
    done
    echo '</resources>'
  } > "$pins/type_pins.xml"
fi

# 5
res_args=(-S "$BASE/src/main/res")   # first -S wins on conflicts: the app's own res first
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] || continue
  if [ -d "$d/res-aapt1" ] && [ -n "$(ls -A "$d/res-aapt1")" ]; then
    res_args+=(-S "$d/res-aapt1")
    pkgs+=("$pkg")
  fi
done
[ -f "$pins/type_pins.xml" ] && res_args+=(-S "$OUT/res-pins")
extra=$(IFS=:; echo "${pkgs[*]}")
[ -d "$BASE/src/main/assets" ] && res_args+=(-A "$BASE/src/main/assets")
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
echo "aapt: app + ${#pkgs[@]} library res dirs, -I $(basename "$FRAMEWORK")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  --custom-package com.belnovo.diodos.meta --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_" 2>&1 | grep -v '^ResourceType W .*\(entry count inconsistent\|beyond type\)' || true
[ -f "$OUT/resources.ap_" ] && [ "$OUT/resources.ap_" -nt "$pins" ] || { echo "aapt failed" >&2; exit 1; }
