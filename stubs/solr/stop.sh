#!/usr/bin/env bash
# Stops the Solr started by start.sh: bash stubs/solr/stop.sh <pidfile>
pidfile=$1
[ -f "$pidfile" ] || exit 0
pid=$(cat "$pidfile")
kill "$pid" 2>/dev/null || { rm -f "$pidfile"; exit 0; }
for _ in $(seq 60); do
    kill -0 "$pid" 2>/dev/null || { rm -f "$pidfile"; exit 0; }
    sleep 0.5
done
kill -9 "$pid" 2>/dev/null
rm -f "$pidfile"
