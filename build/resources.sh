#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that the dependency plugin copied, puts their
# classes in target/classes, rewrites the aapt2-only forms of their res/ for Debian's aapt v1, packages
# the app's and the libraries' resources into target/resources.ap_ and generates the libraries' R classes.
# The app's own R stays src/main/java/com/minerel/atlas/R.java (res/values/public.xml pins its ids).
set -euo pipefail
t=target; out=$t/aar-unpacked; gen=$t/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" "$t/classes" "$t/tmp"
res=(); pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
    s/<id name=/<item type="id" name=/g;
    s{(<declare-styleable\b.*?</declare-styleable>)}{my $b = $1; my %seen;
      $b =~ s{<attr\b[^>]*?name="(android:[^"]+)"[^>]*?(?:/>|>.*?</attr>)\s*}{$seen{$1}++ ? "" : "<attr name=\"$1\"/>"}gse; $b}gse' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$gen/com/minerel/atlas/R.java"
