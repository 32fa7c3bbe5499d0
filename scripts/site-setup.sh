#!/usr/bin/env bash
# Build step (run by Maven at generate-test-resources): compiles the site replacement in
# stubs/site, makes its TLS key and the trust store the app's JVM uses, and the hosts file that
# points the site's names at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/site
mkdir -p "$D" target/site-classes
javac -nowarn -d target/site-classes stubs/site/site/*.java
names="gamefaqs.gamespot.com gameflux.ixnenor.com"
echo "127.0.0.1 $names" > "$D/hosts"
if [ ! -f "$D/truststore.p12" ]; then
  rm -f "$D/site.p12" "$D/site.cer"
  keytool -genkeypair -alias gamefaqs.gamespot.com -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=gamefaqs.gamespot.com -ext SAN=dns:gamefaqs.gamespot.com,dns:gameflux.ixnenor.com \
    -storetype PKCS12 -keystore "$D/site.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias gamefaqs.gamespot.com -keystore "$D/site.p12" -storepass changeit -file "$D/site.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias gamefaqs.gamespot.com -file "$D/site.cer" -storetype PKCS12 \
    -keystore "$D/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
