#!/usr/bin/env bash
# Starts the real Solr the tests talk to: bash stubs/solr/start.sh <port> <pidfile> <workdir>
# Serves http://127.0.0.1:<port>/solr/core1 ; stop it with stubs/solr/stop.sh <pidfile>.
set -euo pipefail
port=$1; pidfile=$2; workdir=$3
here=$(cd "$(dirname "$0")" && pwd)

if [ ! -f "$here/target/cp.txt" ] || [ ! -f "$here/target/classes/SolrLauncher.class" ] \
        || [ "$here/src/main/java/SolrLauncher.java" -nt "$here/target/classes/SolrLauncher.class" ]; then
    mvn -q -f "$here/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$here/target/cp.txt"
fi

mkdir -p "$workdir"
rm -rf "$workdir/home"
cp -r "$here/home" "$workdir/home"

cp_line="$here/target/classes:$(cat "$here/target/cp.txt")"
java -Xmx256m -Dhost=127.0.0.1 -Dsolr.log.dir="$workdir" -cp "$cp_line" SolrLauncher "$workdir/home" "$port" \
    > "$workdir/solr.log" 2>&1 &
pid=$!
echo "$pid" > "$pidfile"

for _ in $(seq 120); do
    if grep -q '^Solr ready' "$workdir/solr.log" \
            && curl -sf -o /dev/null "http://127.0.0.1:$port/solr/core1/select?q=*:*"; then
        echo "Solr up on 127.0.0.1:$port (pid $pid)"
        exit 0
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
        break
    fi
    sleep 0.5
done
echo "Solr did not start; log: $workdir/solr.log" >&2
tail -20 "$workdir/solr.log" >&2 || true
bash "$here/stop.sh" "$pidfile" || true
exit 1
