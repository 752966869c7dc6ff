#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the support-library AARs that Maven
# copied to target/aars, puts their classes on the class path and links the app's resources with
# Debian's aapt into R classes and the resource APK that Robolectric loads.
set -euo pipefail
base=$1 target=$2 framework=$3
exploded="$target/aars/exploded"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android" "$exploded"
res_args=(-S "$base/src/main/res")
packages=com.ironsource.aura.engage.sdk

unpack() { # $1: folder of AARs, $2: where their classes go
  local aar name dir lib
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # test scope repeats the main AARs: only the test-only ones go to test-classes
    [ "$2" = "$target/test-classes" ] && [ -e "$target/aars/main/$name.aar" ] && continue
    dir="$exploded/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for lib in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$lib" ] && (cd "$2" && jar xf "$lib")
    done
    rm -rf "$2/META-INF"
    if [ "$2" = "$target/classes" ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
      fi
    fi
  done
}

unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_" --extra-packages "$packages"
