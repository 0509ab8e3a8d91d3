#!/bin/sh
# Builds every folder stubs/native/<lib> into <out>/lib<lib>.so (run by the pom: build.sh <out> <jdk home>).
# gcc compiles the folder's *.c and *.cc files with the JDK's JNI headers; the folder's optional file
# "flags" gives further gcc words (read by the shell, so $(pkg-config --cflags --libs x) works there).
# A library is rebuilt only when a file of its folder is newer than it.
out=$1; jdk=$2; cd "$(dirname "$0")" || exit 1
mkdir -p "$out"
for d in */; do
  n=${d%/}; so=$out/lib$n.so
  [ -f "$so" ] && [ -z "$(find "$n" -newer "$so")" ] && continue
  flags=$( [ -f "$n/flags" ] && eval echo "$(cat "$n/flags")" )
  echo "native: $so" >&2
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" $(ls "$n"/*.c "$n"/*.cc 2>/dev/null) $flags -o "$so" || exit 1
done
