#!/usr/bin/env bash
# Installs what the build and the backend need: Debian's aapt and framework res, PostgreSQL, and Parse Server.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
for p in aapt android-framework-res postgresql-15 unzip curl; do
  dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
npm ci --no-audit --no-fund
