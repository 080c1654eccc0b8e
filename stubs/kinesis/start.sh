#!/usr/bin/env bash
# Stand-in for the AWS Kinesis service in tests: installs kinesalite (served by the npm registry)
# and starts it in the background on 127.0.0.1:${KINESIS_PORT:-4567} with SSL, then waits until
# the port answers. The shard limit is raised, since each test makes its own stream. The SDK
# reaches it through the settings in regions.xml, set in pom.xml.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${KINESIS_PORT:-4567}"
if ! (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    npm ci --no-audit --no-fund --loglevel=error
    nohup node -e "require('kinesalite')({ssl: true, createStreamMs: 0, deleteStreamMs: 0, shardLimit: 1000}).listen($PORT, '127.0.0.1')" \
        > kinesalite.log 2>&1 &
    for _ in $(seq 1 100); do
        (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && exit 0
        sleep 0.2
    done
    echo "kinesalite did not start on port $PORT" >&2
    cat kinesalite.log >&2
    exit 1
fi
