#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, compiles the resources with Debian's aapt into R
# and a resource APK for Robolectric, and writes BuildConfig from the manifest.
set -euo pipefail
target=$1
manifest=src/main/AndroidManifest.xml
gen=$target/generated-sources/android
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)

rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$gen" "$target/aar-unpacked" "$target/classes" "$target/test-classes"
res=() packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"

code=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' "$manifest")
name=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$manifest")
mkdir -p "$gen/${pkg//.//}"
cat > "$gen/${pkg//.//}/BuildConfig.java" <<EOF
package $pkg;

public final class BuildConfig {
    public static final int VERSION_CODE = $code;
    public static final String VERSION_NAME = "$name";
}
EOF
