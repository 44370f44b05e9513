#!/usr/bin/env bash
# Builds the plug-in with Tycho 4 on Maven 3.9 (Debian's Maven 3.8.7 cannot run Tycho 4); the arguments go to Maven.
# Installs what the build and the tests need from Debian's packages, and runs under Xvfb when no DISPLAY is set.
set -euo pipefail
cd "$(dirname "$0")"
missing=""
for c in xvfb-run:xvfb xauth:xauth xdotool:xdotool objdump:binutils gcc:gcc python3:python3; do
  command -v "${c%%:*}" >/dev/null || missing="$missing ${c#*:}"
done
[ -e /usr/lib/"$(uname -m)"-linux-gnu/libgtk-3.so.0 ] || missing="$missing libgtk-3-0"
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi
repo="$HOME/.m2/repository"
home="$repo/org/apache/maven/apache-maven/3.9.16/apache-maven-3.9.16"
if [ ! -x "$home/bin/mvn" ]; then
  # Debian's mvn runs outside the project: the project's Tycho extension would stop it.
  (cd / && mvn -B -q dependency:get -Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -Dtransitive=false)
  tar -xzf "$repo/org/apache/maven/apache-maven/3.9.16/apache-maven-3.9.16-bin.tar.gz" -C "$(dirname "$home")"
fi
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$home/bin/mvn" -B "$@"
fi
exec "$home/bin/mvn" -B "$@"
