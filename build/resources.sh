#!/usr/bin/env bash
# Unpacks the AAR libraries' classes into target/classes and builds R.java and the resource package with aapt.
set -euo pipefail
t=target; mkdir -p $t/classes $t/generated-sources/r $t/aar-res
res=(-S src/main/res); pk=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar-res/$n; mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$d/res" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    # aapt (v1) knows <item type="id"> but not the <id> tag that newer libraries write
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m -A src/main/assets --auto-add-overlay ${extra:+--extra-packages "$extra"} -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
