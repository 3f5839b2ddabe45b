#!/bin/bash
# Unpacks the AARs that Maven copied, merges their manifests into the app's, and runs Debian's
# aapt over the app's and the AARs' resources: R classes for the app and the libraries, and the
# resource apk that Robolectric loads. Also copies the app sources minus tools/excluded.txt.
# Usage: android-res.sh <basedir> <builddir> <app package>
set -e
BASE=$1; OUT=$2; PKG=$3
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT/aar" "$OUT/aapt-ids" "$OUT/app-src"
mkdir -p "$OUT/aar" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/aapt" "$OUT/aapt-ids/res/values"

# App sources that compile: all of src/main/java except the files listed in tools/excluded.txt.
cp -rp "$BASE/src/main/java" "$OUT/app-src"
grep -v '^\s*\(#\|$\)' "$BASE/tools/excluded.txt" | while read -r f; do rm -f "$OUT/app-src/$f"; done

RES_DIRS=()
PKG_OF=()
PKGS=()
for scope in main test; do
  dest=$OUT/classes; [ $scope = test ] && dest=$OUT/test-classes
  for aar in "$OUT"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$OUT/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest"; done
    rm -f "$dest/META-INF/MANIFEST.MF"
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 needs these: <id> as <item type="id">, no format on android: attrs in styleables
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      RES_DIRS+=(-S "$d/res")
      PKG_OF+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# R classes for the library packages whose R the AARs' bytecode names (pkg/R$...)
for j in "$OUT"/aar/main/*/classes.jar; do unzip -p "$j" 2>/dev/null | grep -aoE '[A-Za-z0-9_/]+/R\$' || true; done | sort -u > "$OUT/aar/r-refs.txt"
for p in "${PKG_OF[@]}"; do [ -n "$p" ] && grep -q "${p//.//}/R\\$" "$OUT/aar/r-refs.txt" && PKGS+=("$p"); done

# Every id the AARs and the app name, declared up front (aapt 1 rejects a forward @id/x).
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  { cat "$OUT"/aar/main/*/R.txt 2>/dev/null | awk '$2=="id"{print $3}'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$BASE/src/main/res" 2>/dev/null | sed 's#@+id/##'; } | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$OUT/aapt-ids/res/values/aapt_ids.xml"

MANIFESTS=$(ls "$OUT"/aar/main/*/AndroidManifest.xml 2>/dev/null || true)
java "$BASE/tools/MergeManifests.java" "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml" "$PKG" $MANIFESTS

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$OUT/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_DIRS[@]}" \
  -S "$OUT/aapt-ids/res" "${ASSETS[@]}" -I "$FW" -J "$OUT/generated-sources/aapt" \
  ${EXTRA:+--extra-packages "$EXTRA"} -F "$OUT/resources.ap_"
