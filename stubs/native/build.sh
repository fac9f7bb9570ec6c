#!/bin/bash
# Builds the stand-ins for the app's native libraries: OUTDIR/librdpjni.so (rdpjni.c, the app's
# protocol engine, handing each call to rdpstub.RdpNative) and an empty OUTDIR/libjnigraphics.so
# (standing for the device's system library that TalririoStart loads first).
# Usage: build.sh OUTDIR   (JAVA_HOME is found from javac when unset)
set -e
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$out/librdpjni.so" "$here/rdpjni.c"
gcc -shared -fPIC -x c -o "$out/libjnigraphics.so" /dev/null
