#!/usr/bin/env bash
# Puts AAR classes on the class path and generates R.java + resources.ap_ with Debian's aapt.
# Usage: android-prepare.sh <project basedir> <build directory>
# maven-dependency-plugin copy-dependencies has put the AAR files in <build>/aar (main) and
# <build>/aar-test (test only). Each x.aar is unzipped to <build>/aar/x/.
set -euo pipefail
base=$1
target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# unzip each AAR next to itself (maven-dependency-plugin has no 'aar' unarchiver)
for f in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  # aapt v1 rejects <id name="x"/> in values files; rewrite as <item type="id" .../>
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
done

# AAR classes.jar (and libs/*.jar) -> target/classes (main) or target/test-classes (test only).
# The project's own org.apache.cordova.CordovaActivity and engine.SystemWebViewEngine (stubs/java)
# replace the framework's classes of those names.
extract() { # dir-of-unpacked-aars dest
  local d j
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$2" -x 'META-INF/*' 'module-info.class' \
        'org/apache/cordova/CordovaActivity*.class' 'org/apache/cordova/engine/SystemWebViewEngine*.class' \
        2>/dev/null || [ $? -eq 11 ]
    done
  done
  return 0
}
extract "$target/aar" "$target/classes"
extract "$target/aar-test" "$target/test-classes"

# aapt: app res first (highest priority), then every AAR res dir; R for the app + every AAR package
res=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar/*/; do
  [ -d "${d}res" ] && res+=(-S "${d}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

# the stand-in native libraries (stubs/native) for this machine, on java.library.path for tests
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for c in "$base"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  n=$(basename "$c" .c)
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$n.so" "$c" -lpthread
done
