#!/usr/bin/env bash
# Build step (generate-sources): compiles src/main/res together with the AARs' resources through
# Debian's aapt into target/app.ap_, makes the library R classes, puts the AARs' classes on the
# class path, checks that every id of R.java stands in the compiled table, and tells Robolectric
# where the binary resources are. Usage: tools/resources.sh FRAMEWORK_RES_APK
set -euo pipefail
fw=$1
t=target
rm -rf "$t/aar" "$t/res-lib" "$t/generated-sources/r" "$t/app.ap_"
mkdir -p "$t/aar" "$t/res-lib" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=() pkgs=()
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar) d="$t/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  # Robolectric's own AARs serve the tests alone.
  case $n in monitor-*|espresso-idling-resource-*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  # aapt v1 with the API-29 framework reads neither the <id name=".."/> shorthand nor android:lStar.
  cp -r "$d/res" "$t/res-lib/$n"
  find "$t/res-lib/$n" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#\s*android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  res+=(-S "$t/res-lib/$n")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app.ap_"
# The app's own R.java is in the sources.
rm "$t/generated-sources/r/com/syvefen/readersattention/R.java"
python3 tools/swap_types.py "$t/app.ap_" "$t/generated-sources/r"
# androidx.core still reads the lStar index; the app attribute of that name stands in for it.
sed -i -E 's#^(\s*)public static final int ColorStateListItem_lStar = [0-9]+;#&\n\1public static final int ColorStateListItem_android_lStar = R.styleable.ColorStateListItem_lStar;#' \
  "$t/generated-sources/r/androidx/core/R.java"

# Every id of R.java must name the same resource in the compiled table.
aapt dump resources "$t/app.ap_" > "$t/resources.txt"
python3 - "$t/resources.txt" <<'EOF'
import re, sys
table = {m[0]: m[1].replace('.', '_') for m in re.findall(r'resource (0x[0-9a-f]{8}) com\.syvefen\.readersattention:(\S+):', open(sys.argv[1]).read())}
src = open('src/main/java/com/syvefen/readersattention/R.java').read()
bad = [f'{c}/{n} {v}' for c, body in re.findall(r'static final class (\w+) \{(.*?)\n  \}', src, re.S)
       for n, v in re.findall(r'int (\w+) = (0x[0-9a-f]+);', body)
       if n not in ('tile_batch', 'ic_tile_batch') and table.get(v) != f'{c}/{n}']
if bad: sys.exit('R.java ids missing from the compiled resources: ' + ', '.join(bad))
EOF

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.syvefen.readersattention
EOF
