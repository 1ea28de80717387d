#!/usr/bin/env bash
# Run by Maven in the initialize phase (see pom.xml). Maven puts no AAR on a class path, so this
# unpacks each AAR that maven-dependency-plugin listed: its classes go to target/classes (test-only
# AARs to target/test-classes) and its res/ is patched for Debian's aapt1. Then one aapt call makes
# the R sources (the app's and those of the libraries whose classes use their R) and the resource
# table that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r" "$T/generated-sources/r-libs"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/r" "$T/generated-sources/r-libs"

runtime=$(tr ':' '\n' < "$T/aars-runtime.txt" | grep -v '^$' || true)
testonly=$(tr ':' '\n' < "$T/aars-test.txt" | grep -v '^$' | grep -vxF -f <(echo "$runtime") || true)

res_args=()
packages=()
unpack() { # $1 = AAR file, $2 = class folder
  local name d pkg
  name=$(basename "$1" .aar)
  d="$T/aar/$name"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d/classes"
    unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$d/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$d/classes"; done
    [ -d "$d/res" ] && patch_res "$d/res"
    touch "$d/.done"
  fi
  cp -r "$d/classes/." "$2/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # Only packages whose classes refer to their own R need an R class generated.
    if [ -n "$pkg" ] && grep -rqa "${pkg//.//}/R\\$" "$d/classes" 2>/dev/null; then packages+=("$pkg"); fi
  fi
}

patch_res() { # aapt1 rejects some library resources written for aapt2
  local res=$1
  find "$res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  find "$res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
    s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;
    s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;'
  find "$res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
}

while read -r aar; do [ -n "$aar" ] && unpack "$aar" "$T/classes"; done <<< "$runtime"
while read -r aar; do [ -n "$aar" ] && unpack "$aar" "$T/test-classes"; done <<< "$testonly"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
# The libraries' R classes go to their own source root, which only javac reads (they are large).
(cd "$T/generated-sources/r" && find . -name R.java -not -path './com/velvatro/*' -exec cp --parents {} ../r-libs/ \; -delete)
