#!/usr/bin/env bash
# Stand-in set-up, run by Maven before the tests and by stubs/start: makes in target/stubs the
# household stand-in's own TLS certificate (and a trust store holding it), the home server's CA and
# its server certificate, the release signing key, and three signed release APKs of this app built
# by aapt from its own manifest: a newer build, the installed build, and one that needs a newer
# Android. Nothing is made again while target/stubs/ready exists.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
[ -f "$out/ready" ] && exit 0
rm -rf "$out"; mkdir -p "$out"
pass=changeit
key() { keytool -genkeypair -noprompt -storetype PKCS12 -keyalg RSA -keysize 2048 -validity 3650 -storepass $pass "$@" 2> /dev/null; }
key -keystore "$out/household.p12" -alias household -dname "CN=Mivaria household stand-in" \
  -ext san=dns:mivaria.home.workers.dev,dns:raw.githubusercontent.com,dns:github.com,dns:localhost,ip:127.0.0.1
keytool -exportcert -rfc -keystore "$out/household.p12" -storepass $pass -alias household -file "$out/household.pem"
keytool -importcert -noprompt -storetype PKCS12 -keystore "$out/trust.p12" -storepass $pass -alias household -file "$out/household.pem"
# Home server: its own CA, and a server certificate for its LAN address signed by that CA.
key -keystore "$out/lan-ca.p12" -alias ca -dname "CN=Mivaria home server CA" -ext bc:c -ext ku:c=keyCertSign,cRLSign
keytool -exportcert -rfc -keystore "$out/lan-ca.p12" -storepass $pass -alias ca -file "$out/lan-ca.pem"
key -keystore "$out/lan.p12" -alias lan -dname "CN=10.77.0.2"
keytool -certreq -keystore "$out/lan.p12" -storepass $pass -alias lan -file "$out/lan.csr"
keytool -gencert -rfc -keystore "$out/lan-ca.p12" -storepass $pass -alias ca -infile "$out/lan.csr" \
  -outfile "$out/lan.pem" -validity 3650 -ext san=ip:10.77.0.2,ip:10.77.0.3 -ext ku:c=digitalSignature,keyEncipherment
keytool -importcert -noprompt -keystore "$out/lan.p12" -storepass $pass -alias ca -file "$out/lan-ca.pem"
keytool -importcert -noprompt -keystore "$out/lan.p12" -storepass $pass -alias lan -file "$out/lan.pem"
# Releases, signed with the key that the installed app carries.
key -keystore "$out/release.p12" -alias release -dname "CN=Mivaria release"
release() { # version-code version-name min-sdk
  local dir="$out/release-$1"
  mkdir -p "$dir"
  sed -e "s/versionCode=\"[0-9]*\"/versionCode=\"$1\"/" -e "s/versionName=\"[^\"]*\"/versionName=\"$2\"/" \
    -e "s/minSdkVersion=\"[0-9]*\"/minSdkVersion=\"$3\"/" src/main/AndroidManifest.xml > "$dir/AndroidManifest.xml"
  aapt package -f -M "$dir/AndroidManifest.xml" -S src/main/res -I /usr/share/android-framework-res/framework-res.apk \
    --auto-add-overlay -F "$out/mivaria-tv-$2.apk" > /dev/null
  jarsigner -keystore "$out/release.p12" -storepass $pass -sigalg SHA256withRSA -digestalg SHA-256 \
    "$out/mivaria-tv-$2.apk" release > /dev/null
}
release 28 1.9.9 23
release 27 1.9.8 23
release 29 2.0.0 36
touch "$out/ready"
