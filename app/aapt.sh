#!/usr/bin/env bash
# Makes R (the app's and each library's, via --extra-packages) and the resource package that Robolectric
# loads, with Debian's aapt against Android 10's framework-res.apk; then points Robolectric at them.
set -euo pipefail
main="$1"; libs="$2"; target="$3"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=(-S "$main/res"); packages=()
for dir in "$libs"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # Android 10's aapt knows neither the <id name="x"/> shorthand nor android:lStar.
  grep -rlE '<id name=|android:lStar' "$dir/res" 2>/dev/null | while read -r f; do
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' "$f"
  done || true
  args+=(-S "$dir/res")
done
assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | grep -vx 'com.daltavan.f1' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.daltavan.f1
PROPS
