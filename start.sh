#!/usr/bin/env bash
# Starts the Eclipse IDE (the release of soltavex.target) with the built plug-in, on the current DISPLAY and a fresh
# workspace under target/ide, with stubs/ first on PATH so that the view runs the OTAWA stand-ins.
# The IDE's bundles are the ones Tycho resolves from soltavex.target for the workbench test runtime: the build runs
# the view's first test once (under its own Xvfb) and this script reuses that runtime's bundle list, test bundles left out.
set -euo pipefail
cd "$(dirname "$0")"
DISPLAY= ./build.sh -q clean verify -Dtest=WCETAnalysisTest
ide="$PWD/target/ide"
rm -rf "$ide" && mkdir -p "$ide/configuration"
bundles=$(sed -n 's/^osgi.bundles=//p' target/work/configuration/config.ini | tr ',' '\n' \
  | grep -Ev 'org/junit/|opentest4j|apiguardian|tycho\.surefire|soltavex-[^/]*-test-' | paste -sd, -)
framework=$(sed -n 's/^osgi.framework=file\\:\(.*\)/\1/p' target/work/configuration/config.ini)
cat > "$ide/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
launcher=$(printf '%s\n' "$bundles" | tr ',' '\n' | sed -n 's/^reference\\:file\\:\(.*equinox\.launcher[^@]*\.jar\).*/\1/p')
export PATH="$PWD/stubs:$PATH"
exec java -Dosgi.framework="file:$framework" -jar "$launcher" -configuration "$ide/configuration" -data "$ide/workspace" -consoleLog "$@"
