#!/usr/bin/env bash
# Starts the stand-in servers (stubs/) and the game against them; the stand-ins stop when the
# window closes. The JVM's proxy settings send the game's data-server request to the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8090}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" tr.com.meldelia.agar.stubs.GameServers "$PORT" &
SERVERS=$!
trap 'kill $SERVERS' EXIT
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$PORT" -cp "$CP" tr.com.meldelia.agar.desktop.DesktopLauncher
