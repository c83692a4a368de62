#!/usr/bin/env bash
# Unpacks the library AARs (Maven puts none on a class path) and compiles the app's resources
# with Debian's aapt into R.java (app and library packages) and a resource APK for Robolectric.
# Usage: aars-and-resources.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work"; mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=() packages=()
for aar in "$target"/aars/main/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$work/$name
	unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
	for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$target/classes"; done
	if [ -d "$dir/res" ]; then
		# aapt v1 does not read some newer forms of library resources
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
			-e 's/<id name=/<item type="id" name=/g' \
			-e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
		find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
		res_args+=(-S "$dir/res")
	fi
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	# only the packages whose code refers to its own R classes need one
	if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
		packages+=("$pkg")
	fi
done

for aar in "$target"/aars/test/*.aar; do
	name=$(basename "$aar" .aar)
	[ -f "$target/aars/main/$name.aar" ] && continue
	dir=$work/test-$name
	unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$extra" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"
