#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that Maven copied to target/aar (uCrop through Jetifier first),
# puts their classes on the class paths, and makes R and the resource package with Debian's aapt.
# Usage: android-build.sh <target dir> <Jetifier's class path>
set -euo pipefail
target=$1 jetifier=$2
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  if [[ $name == ucrop-* ]]; then
    java -cp "$jetifier" tools/Jetify.java "$aar" "$target/$name-androidx.aar"
    aar=$target/$name-androidx.aar
  fi
  dir=$unpacked/${name%-*}
  unzip -q -o "$aar" -d "$dir"
  # androidx.test's monitor is Robolectric's, for the tests alone
  classes=$target/classes
  [[ $name == monitor-* ]] && classes=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$classes"
  done
  # What Debian's aapt (v1) can't read: <id name=".."/>, format= on android: attributes, forward @id/ references
  if [[ -d $dir/res ]]; then
    find "$dir/res" -name '*.xml' -exec perl -pi -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
      s{<attr\b[^>]*name="android:[^>]*>}{($attr = $&) =~ s/\s+format="[^"]*"//; $attr}ge' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
done

# Libraries before the ones they build on, so that a library's own value wins; the app's res comes first of all.
order="appcompat material viewpager2 glide firebase-messaging play-services-cloud-messaging play-services-stats
  play-services-tasks firebase-datatransport firebase-installations firebase-common firebase-iid-interop
  firebase-measurement-connector play-services-basement fragment activity annotation-experimental appcompat-resources
  dynamicanimation vectordrawable-animated legacy-support-core-ui legacy-support-core-utils loader lifecycle-livedata
  lifecycle-viewmodel-savedstate lifecycle-livedata-core asynclayoutinflater constraintlayout coordinatorlayout
  drawerlayout recyclerview slidingpanelayout viewpager customview exoplayer-ui media swiperefreshlayout transition
  vectordrawable core lifecycle-runtime core-runtime savedstate cardview versionedparcelable cursoradapter
  documentfile exifinterface interpolator lifecycle-viewmodel localbroadcastmanager multidex print tracing lottie
  gifdecoder transport-backend-cct transport-runtime transport-api exoplayer-core exoplayer-extractor
  exoplayer-common firebase-components firebase-installations-interop firebase-encoders-json shinebutton ucrop
  shimmerlayout"
args=(-S src/main/res)
packages=()
for lib in $order; do
  dir=$unpacked/$lib
  [[ -d $dir ]] || continue
  [[ -d $dir/res ]] && args+=(-S "$dir/res")
  package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # the first commit holds androidx.cardview.R itself
  [[ -s $dir/R.txt && $package != androidx.cardview ]] && packages+=("$package")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric finds the resources (and the compiled manifest) through this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
