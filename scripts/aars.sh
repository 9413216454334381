#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each library AAR (copied to target/aar by the pom),
# join its classes into the output folder, and let Debian's aapt build R for the app and each library.
set -e
out=$1; aar=target/aar; framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out" target/generated-sources/r
res=(); pkgs=""
for f in "$aar"/*.aar; do
  d=${f%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$f")")
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$OLDPWD/$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
rm -rf "$out/META-INF"
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -I "$framework" -F target/resources.ap_ -S src/main/res -A src/main/assets "${res[@]}" --extra-packages "${pkgs#:}"
