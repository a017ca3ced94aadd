#!/usr/bin/env bash
# Prepares the Android parts of the Maven build of a module (run by exec-maven-plugin in generate-sources):
#  1. unzips every AAR that maven-dependency-plugin copied (target/aar/main = compile/runtime scope,
#     target/aar/all = all scopes) and puts its classes into target/classes (main AARs) or
#     target/test-classes (test-only AARs such as androidx.test:monitor), so that Maven's compile, test and
#     exec class paths see them;
#  2. where the module has src/main/AndroidManifest.xml: runs Debian's aapt v1 over the module's res/ and every
#     AAR's res/, which writes R.java for the manifest package, for the packages in src/main/r-packages.txt and
#     for each AAR package, and packs manifest, resources and assets into target/resources.ap_ (read by
#     Robolectric through com/android/tools/test_config.properties).
# usage: android-prep.sh <module basedir> <build dir> [framework-res.apk]
set -euo pipefail
BASE=$1
T=$2
FW=${3:-/usr/share/android-framework-res/framework-res.apk}
JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"

unzip_to() { # archive dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && "$JAR" xf "$1"); fi
}

X=$T/aar/x
mkdir -p "$X" "$T/classes" "$T/test-classes"
for f in "$T"/aar/all/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar)
  d=$X/$n
  if [ -e "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  stamp=$d/.extracted-to-$(basename "$dest")
  if [ ! -e "$stamp" ] || [ "$f" -nt "$stamp" ]; then
    rm -rf "$d"
    unzip_to "$(readlink -f "$f")" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip_to "$(readlink -f "$j")" "$dest"
    done
    rm -rf "$dest/META-INF/MANIFEST.MF"
    # aapt v1 does not know the <id name="..."/> shorthand that aapt2 writes into AARs
    if [ -d "$d/res" ]; then
      { grep -rlE '<id name=' "$d/res" --include='*.xml' || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$stamp"
  fi
done

[ -f "$BASE/src/main/AndroidManifest.xml" ] || exit 0
command -v aapt >/dev/null || { echo "android-prep: aapt missing (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: $FW missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# aapt: the module's res first (wins), then every main-scope AAR's res as overlay
S_ARGS=(-S "$BASE/src/main/res")
PKGS=()
[ -f "$BASE/src/main/r-packages.txt" ] && PKGS+=($(cat "$BASE/src/main/r-packages.txt"))
for f in "$T"/aar/main/*.aar; do
  [ -e "$f" ] || continue
  d=$X/$(basename "$f" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
A_ARGS=()
[ -d "$BASE/src/main/assets" ] && A_ARGS=(-A "$BASE/src/main/assets")
EXTRA=()
[ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")

GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -0 afgpack \
  -M "$BASE/src/main/AndroidManifest.xml" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FW" "${EXTRA[@]}" \
  -J "$GEN" -F "$T/resources.ap_"
echo "android-prep: $(find "$GEN" -name R.java | wc -l) R.java, resources.ap_ $(stat -c %s "$T/resources.ap_") bytes"
