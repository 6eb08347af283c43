#!/usr/bin/env bash
# Starts PostgreSQL when it is down and creates the tracker database (is_db, with its schema) and
# the archive database when they are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
PSQL="psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -q"
if ! pg_isready -h 127.0.0.1 -q; then
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -1)" main start
  for i in $(seq 30); do pg_isready -h 127.0.0.1 -q && break; sleep 1; done
fi
for db in is_db archive; do
  if [ -z "$($PSQL -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname='$db'")" ]; then
    $PSQL -d postgres -c "CREATE DATABASE $db"
  fi
done
$PSQL -d is_db -f src/main/resources/tracker-schema.sql
