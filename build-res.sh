#!/usr/bin/env bash
# Compiles src/main/res and links it with the manifest into target/resources.ap_,
# every id pinned to its value in the committed R.java; the assets go in too (stored as aapt2 stores them).
set -e
cd "$(dirname "$0")"
mkdir -p target/res
awk '/public static final class/ {type=$5}
     /public static final int [A-Za-z0-9_]+=0x/ && type != "styleable" {
       split($5, kv, "="); sub(";", "", kv[2]);
       print "com.zendavia.smartpillow2:" type "/" kv[1] " = " kv[2] }' \
  src/main/java/com/zendavia/smartpillow2/R.java > target/res/stable-ids.txt
rm -f target/res/compiled.zip
aapt2 compile --dir src/main/res -o target/res/compiled.zip
aapt2 link -o target/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids target/res/stable-ids.txt \
  --auto-add-overlay -A src/main/assets target/res/compiled.zip
