#!/bin/bash
# Starts a throwaway PostgreSQL cluster (port 5433) and Parse Server on http://localhost:1337/parse.
set -e
cd "$(dirname "$0")/.."
RUN=/tmp/live-scoring-backend
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=5433
as_pg() { runuser -u postgres -- "$@"; }

if curl -sf http://localhost:1337/parse/health | grep -q '"ok"'; then
  echo "backend already running"; exit 0
fi
mkdir -p "$RUN"
chown postgres "$RUN"
as_pg test -w "$RUN" || { echo "user postgres cannot reach $RUN" >&2; exit 1; }
if [ ! -f "$RUN/pgdata/PG_VERSION" ]; then
  as_pg "$PGBIN/initdb" -D "$RUN/pgdata" -U postgres --auth=trust >"$RUN/initdb.log"
fi
as_pg "$PGBIN/pg_ctl" -D "$RUN/pgdata" status >/dev/null 2>&1 ||
  as_pg "$PGBIN/pg_ctl" -D "$RUN/pgdata" -l "$RUN/postgres.log" -w \
  -o "-p $PGPORT -k $RUN -c listen_addresses=localhost" start
as_pg psql -h localhost -p $PGPORT -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='scoring'" | grep -q 1 ||
  as_pg createdb -h localhost -p $PGPORT -U postgres scoring

PARSE_SERVER_LOGS_FOLDER="$RUN/logs" nohup node_modules/.bin/parse-server \
  --appId scoring-app --clientKey scoring-client-key --masterKey scoring-master-key \
  --databaseURI "postgres://postgres@localhost:$PGPORT/scoring" \
  --cloud stubs/cloud/main.js --allowClientClassCreation true \
  --port 1337 --mountPath /parse --serverURL http://localhost:1337/parse \
  >"$RUN/parse.log" 2>&1 &
echo $! >"$RUN/parse.pid"

for i in $(seq 60); do
  if curl -sf http://localhost:1337/parse/health | grep -q '"ok"'; then
    echo "Parse Server ready on http://localhost:1337/parse"; exit 0
  fi
  sleep 1
done
echo "Parse Server did not become healthy; log tail:" >&2
tail -40 "$RUN/parse.log" >&2
exit 1
