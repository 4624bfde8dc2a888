#!/usr/bin/env bash
# Unpacks the AARs' classes, builds R classes and the resource apk with Debian's aapt, and builds
# the native crash stand-in with gcc, and makes the stand-in server's TLS key for loopback. Called by
# Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x" "$T/generated-sources/r" "$T/native"

res_args=() packages=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    out="$T/classes"
    if [[ "$aar" == "$T"/test-aars/* ]]; then
        [ -e "$T/aars/$name.aar" ] && continue
        out="$T/test-classes"
    fi
    dir="$T/aar-x/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$T/classes" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.solravik.samo.gp.vn
PROPS

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O0 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$T/native/libnativecrash.so" stubs/native/native_crash.c

[ -f "$T/stub-server.p12" ] || "$JAVA_HOME/bin/keytool" -genkeypair -keystore "$T/stub-server.p12" -storetype PKCS12 \
    -storepass stubserver -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=stub-server -ext SAN=ip:127.0.0.1,ip:127.0.0.2
