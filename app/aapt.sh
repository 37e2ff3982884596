# Makes R (com.quatatix.ydyx, the UI SDK's package and each AAR's) and the resource APK that Robolectric reads.
set -e
aars=../aars/target/aar
res="-S ../src/main/res"
pkgs=com.alibaba.alimeeting.uisdk
for d in $aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    case "$d" in *react-android*|*fresco*|*drawee*|*imagepipeline*|*soloader*|*monitor*|*ui-common*|*middleware*) continue;; esac
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$pkgs" -F target/resources.ap_
