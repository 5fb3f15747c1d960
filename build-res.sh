#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar/{main,test}, links the app's and their resources
# with Debian's aapt into target/app.ap_, writes the libraries' R.java files and checks that the
# hand-written R.java holds the ids aapt gives.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
gen=$target/generated-sources/aapt
tmp=$target/aapt-tmp
rm -rf "$gen" "$tmp"
mkdir -p "$gen" "$tmp" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done

# Debian's framework-res is API 29, which lacks android:dataExtractionRules (API 31): aapt links a
# copy without it; Robolectric reads the manifest itself.
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$target/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk --non-constant-id \
  --extra-packages "$extra" -J "$tmp" -F "$target/app.ap_"

# Every id of the hand-written R.java must be the one aapt gave.
ids() { awk '/ class [a-z]+ *\{/ { t = $(NF - 1) } match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-f]+/) {
  f = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", f); print t "." f }' "$1" | sort; }
app=com/zalnoza/autocallcompanion/R.java
missing=$(comm -23 <(ids src/main/java/$app) <(ids "$tmp/$app"))
if [ -n "$missing" ]; then
  echo "R.java differs from the ids aapt gives:" >&2; echo "$missing" >&2; exit 1
fi
rm "$tmp/$app"
cp -r "$tmp"/. "$gen"/
