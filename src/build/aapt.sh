#!/usr/bin/env bash
# Unpacks each AAR's classes into the build's classes, then makes R for the app, the SDK and each
# library, and the resource package Robolectric reads.
# Usage: aapt.sh <folder of the AAR files> <build folder>
set -euo pipefail
aars=$1 out=$2
res=() pkgs=com.zensadex.velbevo
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'module-info.class' 'META-INF/*' -d "$out/classes"
  done
  case "$(basename "$dir")" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pkgs"
