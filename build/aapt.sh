#!/usr/bin/env bash
# Makes R for the app and for the libraries' packages, and the resource apk that Robolectric loads,
# with Debian's aapt2 (package aapt) linked against Debian's framework-res.apk (API 29). Resource ids
# that the code writes as numbers are pinned in src/main/res/values/public.xml; aapt2, unlike aapt,
# lets a pinned type other than attr take type id 1 (the code loads anims as 0x7f01....).
# Usage: aapt.sh GEN_DIR RESOURCE_APK
set -e
gen=$1
apk=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$root/build/android-libs/target/aars
# libraries whose resources the app's layouts, styles and code use (the app's res, linked last, overrides)
libs="androidx.core.core androidx.appcompat.appcompat androidx.appcompat.appcompat-resources
  androidx.fragment.fragment androidx.cardview.cardview androidx.coordinatorlayout.coordinatorlayout
  androidx.constraintlayout.constraintlayout androidx.recyclerview.recyclerview androidx.transition.transition
  androidx.swiperefreshlayout.swiperefreshlayout androidx.viewpager2.viewpager2 com.google.android.material.material
  io.github.cymchad.BaseRecyclerViewAdapterHelper com.hbb20.ccp com.kyleduo.switchbutton.library
  pl.droidsonroids.gif.android-gif-drawable io.github.rockerhieu.emojicon io.github.inflationx.calligraphy3
  io.github.inflationx.viewpump com.davemorrissey.labs.subsampling-scale-image-view-androidx
  me.zhanghai.android.fastscroll.library com.google.android.gms.play-services-base
  com.google.android.gms.play-services-basement com.google.android.gms.play-services-maps com.nispok.snackbar
  androidx.lifecycle.lifecycle-runtime androidx.lifecycle.lifecycle-viewmodel androidx.savedstate.savedstate
  com.geyifeng.immersionbar.immersionbar com.github.bumptech.glide.glide com.google.android.exoplayer.exoplayer-core
  com.google.firebase.firebase-common com.google.firebase.firebase-messaging"
# packages of the project and of stand-ins that import an R of their own
pkgs=(com.zenvafen.timsdk com.pellalia.media com.zhihu.matisse com.ralrafen com.futuremind.recyclerviewfastscroll
  com.lorrerel.java_memory_leak_fixer_android_extension com.jalvifen.zenvafen3.framework com.talvatia.dashedline)
mkdir -p "$gen" "$(dirname "$apk")"
find "$gen" -name R.java -delete
work=$(dirname "$apk")/aapt2
mkdir -p "$work/libs"
# libraries are compiled once per build folder; the app's res every time
overlays=()
for l in $libs; do
  [ "$work/libs/$l.zip" -nt "$aars/$l/AndroidManifest.xml" ] || aapt2 compile --dir "$aars/$l/res" -o "$work/libs/$l.zip"
  overlays+=(-R "$work/libs/$l.zip")
  pkgs+=("$(grep -o 'package="[^"]*"' "$aars/$l/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -f "$work/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$work/app.zip"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
# the libraries' assets go into the apk as into a phone's (libphonenumber's metadata...)
for a in "$aars"/*/assets; do [ -d "$a" ] && assets+=(-A "$a"); done
aapt2 link --auto-add-overlay --no-version-vectors \
  --manifest "$root/src/main/AndroidManifest.xml" "${overlays[@]}" -R "$work/app.zip" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --java "$gen" -o "$apk"
