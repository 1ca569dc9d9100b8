#!/usr/bin/env bash
# Build step run by Maven before compiling: puts the classes of the AARs (support library,
# androidx.test) on the class path and makes R and the compiled resources with Debian's aapt.
set -euo pipefail
gen="$1"
out="$(realpath -m "${2:-target}")"
aar="$out/aar"
mkdir -p "$gen" "$out/classes" "$aar/res"
extra=()
pkgs=""
for f in "$aar"/*.aar; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .aar)
  if [ ! -d "$aar/res/$name" ]; then
    mkdir -p "$aar/res/$name"
    (cd "$aar/res/$name" && jar xf "$aar/$name.aar" classes.jar AndroidManifest.xml res 2>/dev/null || true)
    if [ -f "$aar/res/$name/classes.jar" ]; then
      (cd "$out/classes" && jar xf "$aar/res/$name/classes.jar")
    fi
  fi
  if [ -d "$aar/res/$name/res" ] && [ -n "$(ls -A "$aar/res/$name/res")" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$aar/res/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    extra+=(-S "$aar/res/$name/res")
    pkgs="${pkgs:+$pkgs:}$pkg"
  fi
done
[ -n "$pkgs" ] && extra+=(--extra-packages "$pkgs")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${extra[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_"
