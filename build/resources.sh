#!/bin/bash
# Android part of the Maven build: puts each AAR's classes on the class path (target/classes),
# makes R (the app's and each library's) and resources.ap_ with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -e
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
pkgs=()
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aars/$name"
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && unzip -qo "$file")
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
(cd "$target/test-aars" && rm -rf monitor && mkdir monitor && cd monitor && unzip -qo ../monitor.aar)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelvizo.libs.pos2
PROPS
# TLS key of the back-office stand-in (stubs/backoffice): one certificate for the five host names the app
# names; the tests' JVM takes the same file as its trust store (javax.net.ssl.trustStore in the argLine).
if [ ! -f "$target/backoffice.jks" ]; then
  out=$(keytool -genkeypair -keystore "$target/backoffice.jks" -storetype JKS -storepass changeit -keypass changeit \
    -alias backoffice -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backoffice.example" \
    -ext "SAN=dns:backoffice.example,dns:pos-backend.example,dns:pos-cloud.example,dns:backoffice.pos-vendor.example,dns:backoffice.pos-server.example" 2>&1) \
    || { echo "$out" >&2; exit 1; }
fi
