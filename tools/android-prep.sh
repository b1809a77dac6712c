#!/usr/bin/env bash
# Build-time Android glue, run by exec-maven-plugin in generate-sources (after
# maven-dependency-plugin copy-dependencies has put every AAR into target/aar/{main,test}/).
#  1. unzips each AAR to target/aar/{main,test}/<name>/ and puts its classes.jar and
#     libs/*.jar on the class path by unzipping them
#     into target/classes (main AARs) or target/test-classes (test-only AARs);
#  2. compiles app + AAR resources with Debian's aapt (API 29 framework-res.apk):
#     R.java for the app package and every AAR package, and the resource apk for Robolectric.
# usage: android-prep.sh <basedir> <build-dir>
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # <aar-dir> <dest> [<skip-dir>]: unzip AARs, then their jars into <dest>
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}; rm -rf "$d"
    # test scope also lists the main AARs: those are already in target/classes
    if [ -n "${3:-}" ] && [ -f "$3/$(basename "$f")" ]; then rm -f "$f"; continue; fi
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
extract "$OUT/aar/main" "$OUT/classes"
if [ -d "$OUT/aar/test" ]; then extract "$OUT/aar/test" "$OUT/test-classes" "$OUT/aar/main"; fi

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$OUT"/aar/main/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ]; then
    # aapt workaround: android:lStar (API 31) is unknown to the API 29 framework-res.apk
    { grep -rlZ 'android:lStar' "$d/res" || true; } | xargs -0r sed -i '/android:lStar/d'
    # aapt workaround: aapt2's <id name="x"/> shorthand; aapt(1) only knows <item type="id" name="x"/>
    { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    RES_ARGS+=(-S "$d/res")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$OUT/app.ap_"
echo "android-prep: R for $(find "$GEN" -name R.java | wc -l) packages, $OUT/app.ap_ ($(stat -c %s "$OUT/app.ap_") bytes)"

# Stand-ins (stubs/): key and trust store for their HTTPS, and a hosts file that maps the app's
# server names to this machine (made here, since the hostname differs per machine).
SD="$OUT/standin"; mkdir -p "$SD"
HOSTS="ai-proxy.example openrouter.ai ngw.devices.sberbank.ru gigachat.devices.sberbank.ru cloud-api.yandex.net oauth2.googleapis.com www.googleapis.com"
if [ ! -f "$SD/truststore.p12" ]; then
  SAN=$(for h in $HOSTS localhost; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "SAN=$SAN" -keystore "$SD/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias standin -keystore "$SD/server.p12" -storepass changeit -rfc -file "$SD/standin.pem"
  keytool -importcert -noprompt -alias standin -file "$SD/standin.pem" -keystore "$SD/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 %s localhost %s\n' "$HOSTS" "$(hostname)" > "$SD/hosts"
