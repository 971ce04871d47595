#!/bin/bash
# Starts a throwaway PostgreSQL cluster (port 5433) and Parse Server on http://localhost:1337/parse.
set -e
cd "$(dirname "$0")/.."
ROOT=$PWD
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

# run from $RUN: the files adapter keeps uploaded ParseFiles under ./files; users are readable, as the app expects
(cd "$RUN" || exit 1
  PARSE_SERVER_LOGS_FOLDER="$RUN/logs" nohup "$ROOT/node_modules/.bin/parse-server" \
  --appId scoring-app --clientKey scoring-client-key --masterKey scoring-master-key \
  --databaseURI "postgres://postgres@localhost:$PGPORT/scoring" \
  --cloud "$ROOT/stubs/cloud/main.js" --allowClientClassCreation true \
  --filesAdapter @parse/fs-files-adapter \
  --enforcePrivateUsers false \
  --port 1337 --mountPath /parse --serverURL http://localhost:1337/parse \
  >"$RUN/parse.log" 2>&1 & echo $! >"$RUN/parse.pid")

for i in $(seq 60); do
  curl -sf http://localhost:1337/parse/health | grep -q '"ok"' && break
  sleep 1
done
if ! curl -sf http://localhost:1337/parse/health | grep -q '"ok"'; then
  echo "Parse Server did not become healthy; log tail:" >&2
  tail -40 "$RUN/parse.log" >&2
  exit 1
fi
# the app's classes and fields, so that its queries name no missing column on a fresh database
python3 - "$ROOT/scripts/parse-schema.json" <<'PY'
import json, sys, urllib.request
for schema in json.load(open(sys.argv[1])):
    for method in ("POST", "PUT"):
        request = urllib.request.Request(
            "http://localhost:1337/parse/schemas/" + schema["className"], json.dumps(schema).encode(), method=method,
            headers={"X-Parse-Application-Id": "scoring-app", "X-Parse-Master-Key": "scoring-master-key",
                     "Content-Type": "application/json"})
        try:
            urllib.request.urlopen(request)
            break
        except urllib.error.HTTPError:
            pass
PY
echo "Parse Server ready on http://localhost:1337/parse"
