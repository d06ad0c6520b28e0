#!/bin/bash
# Called by exec-maven-plugin in generate-sources (see pom.xml).
#   $1 = ${project.basedir}  $2 = ${project.build.directory}
#   $3 = R package (aapt --custom-package)  $4 = framework-res.apk (aapt -I)
# Inputs : target/aar-files/main/*.aar (maven-dependency-plugin copy-dependencies, compile+runtime scope)
#          target/aar-files/test/*.aar (test-scope AARs, e.g. androidx.test:monitor needed by Robolectric)
# Outputs: target/generated-sources/r/**/R.java      (app R + one R per AAR package)
#          target/android/resources.ap_              (binary resources for Robolectric)
#          target/classes/**                         (AAR classes.jar + libs/*.jar extracted)
#          target/aar-test-classes/**                (test-scope AAR classes, surefire additionalClasspathElement)
#          target/generated-test-resources/com/android/tools/test_config.properties
set -euo pipefail
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar   # zip extractor from the JDK (exec plugin passes JAVA_HOME=${java.home})
BASE=$1; OUT=$2; RPKG=$3; FRAMEWORK=$4
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/r
mkdir -p "$GEN" "$OUT/android" "$OUT/classes" "$OUT/aar-test-classes" "$OUT/jniLibs" \
         "$OUT/generated-test-resources/com/android/tools"

# unpack every .aar into target/aar/<name>/ and target/aar-test/<name>/ (jar = zip extractor from the JDK)
for kind in main test; do
  dest=$OUT/aar; [ $kind = test ] && dest=$OUT/aar-test
  rm -rf "$dest"; mkdir -p "$dest"
  for a in "$OUT"/aar-files/$kind/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar); mkdir -p "$dest/$n"
    (cd "$dest/$n" && "$JAR" xf "$a")
  done
done
# aapt2-only shorthand in AAR values: <id name="x"/>  ->  aapt v1 form <item type="id" name="x"/>
for f in "$OUT"/aar/*/res/values*/*.xml; do
  [ -f "$f" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
done

extract_jars() { # $1 = unpacked aar dir, $2 = destination classes dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && "$JAR" xf "$j")
  done
}

res_args=(); pkgs=()
for d in "$OUT"/aar/*/; do
  d=${d%/}
  extract_jars "$d" "$OUT/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
for d in "$OUT"/aar-test/*/; do
  [ -d "$d" ] && extract_jars "${d%/}" "$OUT/aar-test-classes"
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/aar-test-classes/META-INF/MANIFEST.MF"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  --custom-package "$RPKG" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/android/resources.ap_"

cat > "$OUT/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/android/resources.ap_
android_custom_package=$RPKG
PROPS
