#!/usr/bin/env bash
# Builds the project and runs all its tests. Starts the servers the tests need on 127.0.0.1 (a
# WebDAV server from Debian's rclone, and a real Solr from stubs/solr), hands their addresses to
# the tests as system properties, and stops them by their PIDs afterwards.
set -euo pipefail
cd "$(dirname "$0")"
work=$(mktemp -d)
cleanup() {
    [ -f "$work/dav.pid" ] && kill "$(cat "$work/dav.pid")" 2>/dev/null || true
    [ -f "$work/solr.pid" ] && bash stubs/solr/stop.sh "$work/solr.pid" || true
    rm -rf "$work"
}
trap cleanup EXIT
free_port() {
    python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'
}

if ! command -v rclone >/dev/null; then
    apt-get update -qq && apt-get install -y -qq --no-install-recommends rclone >/dev/null
fi
dav_port=$(free_port)
mkdir -p "$work/dav"
bash -c "echo \$\$ > '$work/dav.pid'; exec rclone serve webdav '$work/dav' --addr 127.0.0.1:$dav_port --user crawler --pass secret --dir-cache-time 0s" >"$work/dav.log" 2>&1 &

solr_port=$(free_port)
bash stubs/solr/start.sh "$solr_port" "$work/solr.pid" "$work/solr"

mvn -B test \
    -Dwebdav.url="http://127.0.0.1:$dav_port/" -Dwebdav.dir="$work/dav" -Dwebdav.user=crawler -Dwebdav.password=secret \
    -Dsolr.url="http://127.0.0.1:$solr_port/solr/core1"
