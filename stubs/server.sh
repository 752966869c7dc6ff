#!/usr/bin/env bash
# Starts the stub server (stubs/server) on 127.0.0.1: stubs/server.sh [port] [data folder]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$(mktemp -d)
javac -d "$out" $(find "$here/server" -name '*.java')
exec java -cp "$out" stubserver.StubServer "${1:-8321}" "${2:-$here/data}"
