#!/usr/bin/env bash
# Build step (run by Maven): puts the AndroidX and Play services AARs on the class path and packs the
# plugins' manifest and resources for Robolectric.
#   $1: folder of the AARs that maven-dependency-plugin copied; $2: the build directory (target).
# Each AAR's classes.jar (with its META-INF/*.kotlin_module) is unpacked into target/classes, and
# an R class is compiled from its R.txt (ids renumbered so that no two libraries share a view tag).
# aapt packs AndroidManifest.xml and res/ (ids pinned by res/values/public.xml) into an apk that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
aars=$1 target=$2
root=$(cd "$(dirname "$0")" && pwd)
classes=$target/classes work=$target/aar-work
rm -rf "$work" && mkdir -p "$work/src" "$classes" "$target/test-classes/com/android/tools"

next_id=$((0x7e000001))
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  unzip -qo "$aar" classes.jar AndroidManifest.xml R.txt -d "$work/$name" 2>/dev/null || true
  unzip -qo "$work/$name/classes.jar" -d "$classes"
  [ -s "$work/$name/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$work/$name/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  out=$work/src/${pkg//.//}
  mkdir -p "$out"
  awk -v pkg="$pkg" -v next_id="$next_id" '
    { kind = $1; type = $2; field = $3; value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
      if (kind == "int" && type != "styleable") value = sprintf("0x%08x", next_id++)
      if (!(type in body)) order[n++] = type
      body[type] = body[type] "    public static " kind " " field " = " value ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 0; i < n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
          print "}"; print next_id > "/dev/stderr" }' "$work/$name/R.txt" > "$out/R.java" 2> "$work/next_id"
  next_id=$(cat "$work/next_id")
done
javac -nowarn -d "$classes" $(find "$work/src" -name R.java)

apk=$target/android-resources.apk
aapt package -f -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=uts.sdk.modules.njScan
EOF
