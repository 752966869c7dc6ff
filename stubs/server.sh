#!/usr/bin/env bash
# Starts the stub server (stubs/server) on 127.0.0.1: stubs/server.sh [port] [data folder]
# Needs a JDK and Maven, which gives the class path of Gson, the routes' JSON library.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$(mktemp -d)
mvn -B -q -f "$here/../pom.xml" dependency:build-classpath -DincludeArtifactIds=gson -Dmdep.outputFile="$out/classpath"
javac -d "$out" -cp "$(cat "$out/classpath")" $(find "$here/server" -name '*.java')
exec java -cp "$out:$(cat "$out/classpath")" stubserver.StubServer "${1:-8321}" "${2:-$here/data}"
