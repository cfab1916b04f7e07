#!/usr/bin/env bash
# The Android steps of the build that Maven has no plugin for here (pom.xml runs this before the
# Kotlin compiler): unpacks the AARs that Maven copied to target/aars, runs Debian's aapt over their
# resources and the app's (R of the libraries, target/app.ap_ for Robolectric), writes BuildConfig
# from the manifest's numbers, and makes the store stand-in's certificate (stubs/store).
set -euo pipefail
cd "$(dirname "$0")"
T=target
MANIFEST=src/main/AndroidManifest.xml
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/buildconfig/com/veltatec/zaaboubstore

res=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    # Kotlin needs the classes with their META-INF; the test libraries go to the tests only.
    out=$T/classes
    case $name in monitor-*|espresso-*) out=$T/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out; fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # The committed androidx/recyclerview/R.java is recyclerview's R, and appcompat's is the main one.
    case $package in androidx.recyclerview|androidx.appcompat) ;; *) packages+=("$package") ;; esac
    if [ -d "$dir/res" ]; then
        # aapt 1 wants <item type="id"/> where the AARs have <id/>, and API 29 has no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay -M $MANIFEST "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/app.ap_
# core reads ColorStateListItem_android_lStar, the attribute dropped above: it takes lStar's index.
find $T/generated-sources/r -name R.java -exec sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +

version_code=$(grep -o 'android:versionCode="[^"]*"' $MANIFEST | cut -d'"' -f2)
version_name=$(grep -o 'android:versionName="[^"]*"' $MANIFEST | cut -d'"' -f2)
cat > $T/generated-sources/buildconfig/com/veltatec/zaaboubstore/BuildConfig.java <<JAVA
package com.veltatec.zaaboubstore;

/** Written by build-resources.sh from AndroidManifest.xml. */
public final class BuildConfig {
    public static final int VERSION_CODE = $version_code;
    public static final String VERSION_NAME = "$version_name";
}
JAVA

# The store stand-in serves HTTPS with this key; the tests' JVM trusts its certificate.
if [ ! -f $T/store.p12 ]; then
    keytool -genkeypair -alias store -keyalg RSA -keysize 2048 -validity 3650 -dname CN=store.example \
        -ext SAN=dns:store.example,dns:www.store.example -storetype PKCS12 \
        -keystore $T/store.p12 -storepass changeit
fi
