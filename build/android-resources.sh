#!/usr/bin/env bash
# Called by Maven at generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR
# that the dependency plugin copied to target/aars: its classes go to target/classes (test AARs to
# target/test-classes), and its res is linked with the app's by Debian's aapt into
# target/resources.ap_, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=target
rm -rf "$target/aar" "$target/gen"
mkdir -p "$target/aar" "$target/gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in monitor-*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 knows neither the <id name=".."/> tag nor android:lStar (after API 29).
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package dev.mivaria.tv \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$target/gen" -F "$target/resources.ap_"
# The app's own R is committed with fixed ids (res/values/public.xml); the libraries' R are compiled.
rm "$target/gen/dev/mivaria/tv/R.java"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name '*.java')
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=dev.mivaria.tv
PROPERTIES
