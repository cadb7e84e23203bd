#!/bin/sh
# Builds the stand-in server into $1/stub-server (listening on the loopback address $2), and once per target folder its TLS key (for the
# five host names the app calls), the trust store and the hosts file that the app's JVM is given.
set -e
target=$1 ip=${2:-127.0.0.1}
rm -rf "$target/stub-server"; mkdir -p "$target/stub-server" "$target/stub-tls"
javac -nowarn -encoding UTF-8 -d "$target/stub-server" -cp "$target/aar/json.jar" $(find stubs/server -name '*.java')
tls=$target/stub-tls
if [ ! -f "$tls/server.p12" ]; then
  keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stub -dname CN=app.example \
    -ext SAN=dns:app.example,dns:assistant.example,dns:studio.example,dns:office-api.example,dns:updates.example \
    -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$tls/server.p12" -storepass changeit -file "$tls/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$tls/stub.cer" -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '%s app.example assistant.example studio.example office-api.example updates.example\n127.0.0.1 localhost\n' "$ip" > "$tls/hosts"
