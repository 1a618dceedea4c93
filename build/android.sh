#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that the dependency plugin copied, makes R with
# Debian's aapt from the manifest, src/main/res and every AAR's res, and makes the stand-in's
# certificate. Usage: android.sh <target dir> <key store password>
set -euo pipefail
target=$1
password=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

# Each AAR's classes.jar and libs/*.jar go on the class path of its scope.
unpack() {
  local aar=$1 classes=$2 dir
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  return 0
}
res=() packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

# The backend stand-in's self-signed certificate, for every host in stubs/hosts, and a trust store
# holding it.
if [ ! -f "$target/standin-trust.p12" ]; then
  san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (i > 2 ? "," : ""), $i}' "$base/stubs/hosts")
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$target/standin.p12" -storepass "$password" -keypass "$password"
  keytool -exportcert -rfc -alias standin -keystore "$target/standin.p12" -storepass "$password" -file "$target/standin.pem"
  keytool -importcert -noprompt -alias standin -file "$target/standin.pem" -storetype PKCS12 \
    -keystore "$target/standin-trust.p12" -storepass "$password"
fi
