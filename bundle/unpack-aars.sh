#!/usr/bin/env bash
# Unpacks each copied AAR into target/aar-unpacked/<name>/ and merges its classes.jar and libs/*.jar into target/classes.
set -euo pipefail
target="$1"
mkdir -p "$target/classes" "$target/aar-unpacked"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
done
rm -f "$target/classes/module-info.class" "$target"/classes/META-INF/*.SF "$target"/classes/META-INF/*.RSA "$target"/classes/META-INF/*.DSA
exit 0
