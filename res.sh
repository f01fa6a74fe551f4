#!/bin/bash
# AARs -> classes into target/classes; res of AARs + app -> target/resources.ap_ and R.java (Debian aapt v1).
# R is written only for packages without a hand-written R.java: com.jalralix.plugin and the AARs' packages.
set -euo pipefail
T=target; rm -rf $T/aar; mkdir -p $T/aar $T/aapt-gen $T/classes
S=(); P=com.jalralix.plugin
for a in $T/aars/*.aar; do
  n=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" classes.jar 'res/*' -d "$n" 2>/dev/null || [ $? = 11 ]   # 11 = no res/ in this AAR
  unzip -qo "$n/classes.jar" -d $T/classes -x META-INF/MANIFEST.MF
  if [ -d "$n/res" ] && unzip -p "$a" R.txt | grep -q .; then
    # aapt v1 lacks <id name=../> and API>29 attrs (framework-res.apk is API 29)
    sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' -e '/<attr name="android:lStar"\/>/d' "$n"/res/values*/*.xml
    S+=(-S "$n/res"); P+=:$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/aapt-gen \
  --custom-package "${P%%:*}" --extra-packages "${P#*:}" -F $T/resources.ap_
