# Makes the server stand-in's key (keystore.jks) and the trust store that runs and tests use
# (truststore.jks) in the current folder.
set -e
rm -f keystore.jks truststore.jks stub.cer
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext SAN=dns:admin.example,dns:admin.app.example,dns:admin.app-backend.example,dns:uploads.portal.example,dns:site.example,dns:admin.site.example,dns:localhost,ip:127.0.0.1 \
  -keystore keystore.jks -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore keystore.jks -storepass changeit -file stub.cer
keytool -importcert -noprompt -alias stub -file stub.cer -keystore truststore.jks -storepass changeit
