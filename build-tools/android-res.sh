#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR into target/aars/*.aar (compile scope) and target/test-aars/*.aar (test scope).
#
#  1. unpacks each AAR into a folder of the same name and puts its classes on the class paths:
#       target/aars/*/classes.jar, libs/*.jar       -> target/classes      (compile + test)
#       target/test-aars/*/classes.jar, libs/*.jar  -> target/test-classes (test only)
#  2. runs Debian's aapt over src/main/res + the AARs' res/ to make
#       target/generated-sources/r/**/R.java   (app package + every AAR package)
#       target/resources.ap_                   (compiled resources + binary manifest, for Robolectric)
#
# Needs: aapt, android-framework-res (apt), unzip.
set -eu

BASEDIR=$1            # ${project.basedir}
TARGET=$2             # ${project.build.directory}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/r

# --- 1. AAR classes ------------------------------------------------------------
extract_classes() { # $1 = folder of *.aar files, $2 = destination class folder
    [ -d "$1" ] || return 0
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        rm -rf "${aar%.aar}"
        unzip -qo "$aar" -d "${aar%.aar}"
    done
    for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
extract_classes "$TARGET/aars" "$TARGET/classes"
extract_classes "$TARGET/test-aars" "$TARGET/test-classes"

# --- 2. aapt ---------------------------------------------------------------------
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)
RES_ARGS="-S $BASEDIR/src/main/res"        # first -S wins on a clash: the app's own res first
EXTRA_PACKAGES=""
for aar in "$TARGET"/aars/*/; do
    [ -d "$aar" ] || continue
    if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
        RES_ARGS="$RES_ARGS -S ${aar}res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
        EXTRA_PACKAGES="$EXTRA_PACKAGES $pkg"
    fi
done
EXTRA_ARGS=""
if [ -n "$EXTRA_PACKAGES" ]; then   # aapt writes an R.java with the same ids into each of these packages
    EXTRA_ARGS="--extra-packages $(printf '%s\n' $EXTRA_PACKAGES | sort -u | paste -sd: -)"
fi

ASSET_ARGS=""
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS="-A $BASEDIR/src/main/assets"

rm -rf "$GEN"
mkdir -p "$GEN"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M "$MANIFEST" \
    $RES_ARGS $ASSET_ARGS \
    -I "$FRAMEWORK_RES" \
    -J "$GEN" \
    $EXTRA_ARGS \
    -F "$TARGET/resources.ap_"
