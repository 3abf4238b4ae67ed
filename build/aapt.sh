#!/usr/bin/env bash
# Makes R (the app's and every library's, with the same ids) and the resource package with Debian's aapt.
# Usage: aapt.sh <unpacked AARs> <generated sources> <resource package> <framework-res.apk>
set -euo pipefail
aars=$1 out=$2 apk=$3 framework=$4
cd "$(dirname "$0")/.."
args=() packages=()
for aar in "$aars"/*/; do
    [ -f "$aar/AndroidManifest.xml" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    [ -d "$aar/res" ] || continue
    # aapt v1 rejects <id name="x"/> in values; it takes <item type="id" name="x"/>.
    { grep -rlZ '<id name=' "$aar/res" --include='*.xml' || true; } | xargs -0 -r sed -i 's/<id name=\("[^"]*"\)\([^/]*\)\/>/<item type="id" name=\1\2\/>/g'
    args+=(-S "$aar/res")
done
mkdir -p "$out"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
    -I "$framework" --extra-packages "$extra" -J "$out" -F "$apk"
