#!/bin/bash
# Unpacks the AARs onto the class paths and runs Debian's aapt over the app's and the libraries'
# resources: R.java for the app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
target="$1"; framework="$2"
work="$target/aapt"
rm -rf "$work" "$target/generated-sources/aapt"
mkdir -p "$work/lib-res" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
packages=()
resdirs=()
for scope in main test; do
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x="$work/x/$name"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    jars=("$x/classes.jar"); [ -d "$x/libs" ] && jars+=("$x"/libs/*.jar)
    for jar in "${jars[@]}"; do
      [ -s "$jar" ] || continue
      if [[ $name == com.android.support.* ]]; then
        java -cp "$target/tools/asm.jar:$target/tools/asm-commons.jar:$target/tools/asm-tree.jar" \
          scripts/Jetify.java "$jar" "$jar.jetified"
        jar="$jar.jetified"
      fi
      unzip -qo "$jar" -d "$out"
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    [ "$scope" = main ] || continue
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
      [ "$pkg" = android.support.percent ] && pkg=androidx.percentlayout
      packages+=("$pkg")
      cp -r "$x/res" "$work/lib-res/$name"
      # aapt v1 fixups: <id name>, <attr format name="android:..."> in styleables, forward @id refs
      find "$work/lib-res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"\s*/>#<attr name="\1"/>#g' {} +
      find "$work/lib-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      lines=$( (cat "$x/R.txt" 2>/dev/null || true) | wc -l)
      resdirs+=("$lines $work/lib-res/$name")
    fi
  done
done
args=()
while read -r _ dir; do args+=(-S "$dir"); done < <(printf '%s\n' "${resdirs[@]}" | sort -rn)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
