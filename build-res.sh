#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project folder.
# 1. Unzips each AAR that maven-dependency-plugin copied to target/aars: its classes go into
#    target/classes (on the class path of javac, kotlinc and surefire), its res/ goes to aapt.
# 2. aapt makes R for com.meldarex.mobile, com.dranofen.client and each library package, and the
#    resource package that Robolectric loads (target/resources.ap_).
# 3. Builds the native engine stand-in (stubs/native) into target/native.
set -euo pipefail
framework="$1"
t=target
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/r/aapt" "$t/native"

res_args=()
packages="com.dranofen.client"
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    # aapt takes no <id name=".."/> in values: write it as an item.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$pkg"
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$packages" \
  -J "$t/generated-sources/r/aapt" \
  -F "$t/resources.ap_"

if [ -d stubs/native ]; then
  jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
  for src in stubs/native/*.c; do
    lib=$(basename "$src" .c)
    gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "$t/native/lib$lib.so" "$src"
  done
fi
