#!/usr/bin/env bash
# Starts the app in its host: the campus stand-in, then the launcher activity under Robolectric,
# leaving a picture of the first screen in target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false "$@"
