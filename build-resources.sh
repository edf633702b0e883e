#!/usr/bin/env bash
# Build step run by Maven (initialize phase): installs Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aar, and links all resources with Debian's aapt into
# target/resources.ap_ and the R classes of Capacitor and the AndroidX libraries.
set -euo pipefail
t=target
npm ci --no-audit --no-fund --silent
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res) packages=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 knows only the long form of an id declaration.
    find "$d/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
(IFS=:; aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  "${res[@]}" -A $t/assets -J $t/generated-sources/r -F $t/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "${packages[*]}")
# The sync server stand-in's key and self-signed localhost certificate; the test run trusts it.
[ -f $t/sync-server.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 \
  -dname CN=localhost -ext SAN=dns:localhost -validity 3650 -storetype PKCS12 \
  -keystore $t/sync-server.p12 -storepass sync-stub -keypass sync-stub 2>/dev/null
