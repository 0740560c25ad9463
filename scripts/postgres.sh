#!/usr/bin/env bash
# Starts a throw-away PostgreSQL for the tests and the example: localhost:5432, user postgres,
# trust authentication, database jtc. Running it again while the server is up does no harm.
set -e
DATA=${PGDATA_DIR:-/tmp/jtc-pgdata}

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  # The package may start its own cluster on port 5432; this script's server takes that port.
  pg_ctlcluster "$(ls /usr/lib/postgresql | sort -V | tail -n 1)" main stop 2>/dev/null || true
fi
BIN=$(dirname "$(ls /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -n 1)")

as_postgres() {
  if [ "$(id -u)" = 0 ]; then su postgres -s /bin/bash -c "$*"; else bash -c "$*"; fi
}

if [ ! -f "$DATA/PG_VERSION" ]; then
  mkdir -p "$DATA"
  [ "$(id -u)" = 0 ] && chown postgres "$DATA"
  as_postgres "'$BIN/initdb' -D '$DATA' -U postgres --auth=trust >/dev/null"
fi
if ! "$BIN/pg_isready" -q -h localhost -p 5432; then
  # Nothing answers, so lock files left by a server that no longer runs would only block the start.
  rm -f "$DATA/postmaster.pid" /tmp/.s.PGSQL.5432.lock
  as_postgres "'$BIN/pg_ctl' -D '$DATA' -l '$DATA/server.log' -w \
    -o \"-h localhost -p 5432 -k /tmp\" start >/dev/null"
fi
"$BIN/psql" -h localhost -p 5432 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'jtc'" | grep -q 1 ||
  "$BIN/psql" -h localhost -p 5432 -U postgres -qc "CREATE DATABASE jtc"
echo "PostgreSQL is up on localhost:5432, database jtc"
