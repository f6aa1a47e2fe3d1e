#!/usr/bin/env bash
# Unpacks each copied AAR: its classes (classes.jar, libs/*.jar) into target/classes, its res/,
# assets/ and manifest into target/aars/<artifactId>/ for aapt.
set -e
target=$1
rm -rf "$target/aars"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x "META-INF/*" -d "$target/classes" || [ $? -le 1 ]; fi
    # Kotlin needs each library's META-INF/*.kotlin_module to find its top-level functions (core-ktx...).
    if [ -f "$jar" ]; then unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || [ $? -le 11 ]; fi
  done
done
