#!/bin/bash
# Stops Parse Server and PostgreSQL and removes the throwaway cluster.
cd "$(dirname "$0")/.."
RUN=/tmp/live-scoring-backend
if [ -f "$RUN/parse.pid" ]; then
  kill "$(cat "$RUN/parse.pid")" 2>/dev/null
  for i in $(seq 20); do kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null || break; sleep 0.5; done
fi
if [ -f "$RUN/pgdata/PG_VERSION" ]; then
  runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$RUN/pgdata" -m fast -w stop
fi
rm -rf "$RUN"
