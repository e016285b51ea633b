#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class path and
# builds the resource apk with aapt, with the libraries' R classes. The app's own R stays the
# checked-in src/main/java/com/norroro/android/R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/r-gen && mkdir -p $T/aar-x $T/r-gen $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither the short <id name=".."/> form nor API 31's android:lStar
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J $T/r-gen -F $T/app.apk
# the checked-in R.java is the app's R
rm -f $T/r-gen/com/norroro/android/R.java
# core reads this index; it now points at core's own lStar attribute
sed -i 's/^\(\s*public static \(final \)\?int\) ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1 ColorStateListItem_android_lStar = \3;/' \
  $T/r-gen/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
echo "android_resource_apk=$(pwd)/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
# the stand-in server's key and certificate (stubs/StubServer.kt); the app's JVM trusts it
[ -f $T/stub-server.p12 ] || keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api1.example -ext SAN=dns:api1.example,dns:api2.example,dns:resolver.example \
  -keystore $T/stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
