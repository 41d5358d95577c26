#!/usr/bin/env bash
# Stop the Cassandra started by start.sh, using its pid file (never by name).
# Env: CASS_BASE (default /tmp/cassandra-jdbc-test), CASS_DATA, CASS_PIDFILE, CASS_STOP_WAIT (s, default 30).
set -uo pipefail
CASS_BASE="${CASS_BASE:-/tmp/cassandra-jdbc-test}"
CASS_DATA="${CASS_DATA:-$CASS_BASE/data}"
PIDFILE="${CASS_PIDFILE:-$CASS_DATA/cassandra.pid}"
WAIT="${CASS_STOP_WAIT:-30}"

if [ ! -f "$PIDFILE" ]; then echo "no pid file $PIDFILE: not running?"; exit 0; fi
PID="$(cat "$PIDFILE")"
if ! kill -0 "$PID" 2>/dev/null; then echo "pid $PID not running"; rm -f "$PIDFILE"; exit 0; fi
# make sure the pid is really our CassandraDaemon before signalling it
if ! tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q 'org.apache.cassandra.service.CassandraDaemon'; then
  echo "pid $PID is not a CassandraDaemon; not touching it" >&2; rm -f "$PIDFILE"; exit 1
fi
kill -TERM "$PID"
for ((i = 0; i < WAIT * 2; i++)); do
  kill -0 "$PID" 2>/dev/null || { echo "cassandra (pid $PID) stopped"; rm -f "$PIDFILE"; exit 0; }
  sleep 0.5
done
echo "pid $PID still alive after ${WAIT}s, sending KILL"
kill -KILL "$PID" 2>/dev/null
sleep 1
rm -f "$PIDFILE"
