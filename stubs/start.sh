#!/usr/bin/env bash
# The start: runs the stand-in server (stubs/server) as a process on 127.0.0.1, then the app under Robolectric,
# its host here, with the server setting pointing at it. Usage: bash stubs/start.sh ["push message title"]
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8965}
mvn -q -B test-compile
java -cp target/test-classes standin.StandInServer "$port" &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
mvn -q -B surefire:test -Dtest=StartApp -Dmemberapp.server="https://127.0.0.1:$port" -Dpush.title="${1:-}"
