#!/usr/bin/env bash
# Starts what the server side needs on this machine, as root: Redis, MariaDB with src/main/resources/schema.sql
# loaded, and the MongoDB stand-in (stubs/java/com/renreto/stub/MongoStandIn.java). Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
conf=src/main/resources/config.properties
setting() { sed -n "s/^$1=//p" "$conf"; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 120); do "$@" && return 0; sleep 1; done; echo "services: no answer from: $*" >&2; return 1; }

redis_port=$(setting REDIS_PORT)
answers "$redis_port" || redis-server --bind 127.0.0.1 --port "$redis_port" --daemonize yes --save '' >/dev/null
wait_for answers "$redis_port"

mysqladmin ping --silent >/dev/null 2>&1 || service mariadb start >/dev/null
wait_for mysqladmin ping --silent >/dev/null
mysql < src/main/resources/schema.sql

mongo_uri=$(setting MONGO_URI)
mongo_port=$(echo "$mongo_uri" | sed 's|.*:\([0-9]*\)/.*|\1|')
if ! answers "$mongo_port"; then
  cp=/tmp/mongo-standin.classpath
  mvn -q -B dependency:build-classpath -Dmdep.outputFile="$cp" -Dmdep.includeScope=runtime >/dev/null
  nohup java -cp "$(cat "$cp")" stubs/java/com/renreto/stub/MongoStandIn.java "$mongo_port" >/tmp/mongo-standin.log 2>&1 &
  wait_for answers "$mongo_port"
fi
echo "services: Redis on $redis_port, MariaDB with the schema, MongoDB stand-in on $mongo_port"
