#!/usr/bin/env bash
# Starts or stops the stand-in of the shop's server (stubs/store/Store.java), for development and tests only.
#   bash stubs/store/store.sh start   compile, make the certificate and hosts file if missing, (re)start on 127.0.0.1:443
#   bash stubs/store/store.sh stop
# Everything it makes goes to target/store/ (classes, lib, server.p12, truststore.p12, hosts, store.pid, store.log).
set -eu
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
root=$(cd "$here/../.." && pwd)
out=$root/target/store
jar=$out/lib/json-20240303.jar
names="api.fashionstore.example www.fashionstore.example store.fashionstore.example"

port_open() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }

stop() {
  if [ -f "$out/store.pid" ]; then
    pid=$(cat "$out/store.pid")
    if kill "$pid" 2>/dev/null; then
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    fi
    rm -f "$out/store.pid"
  fi
  for _ in $(seq 50); do port_open || return 0; sleep 0.2; done
  echo "store.sh: port 443 is still in use" >&2; return 1
}

start() {
  mkdir -p "$out/classes" "$out/lib"
  [ -f "$jar" ] || (cd "$out" && mvn -q dependency:copy -Dartifact=org.json:json:20240303 -DoutputDirectory="$out/lib")
  javac -nowarn -cp "$jar" -d "$out/classes" "$here/Store.java"
  if [ ! -f "$out/server.p12" ] || [ ! -f "$out/truststore.p12" ]; then
    rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.cer"
    san=$(printf 'dns:%s,' $names)
    keytool -genkeypair -alias store -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=fashionstore.example" \
      -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -alias store -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias store -file "$out/server.cer" -storetype PKCS12 -keystore "$out/truststore.p12" \
      -storepass changeit >/dev/null 2>&1
  fi
  echo "127.0.0.1 localhost $(hostname) $names" > "$out/hosts"
  stop
  nohup java -cp "$out/classes:$jar" Store "$here/store-data.json" "$out/server.p12" > "$out/store.log" 2>&1 &
  echo $! > "$out/store.pid"
  for _ in $(seq 100); do
    if ! kill -0 "$(cat "$out/store.pid")" 2>/dev/null; then cat "$out/store.log" >&2; echo "store.sh: the store did not start" >&2; return 1; fi
    grep -q "store listening" "$out/store.log" && port_open && { echo "store: running (log: target/store/store.log)"; return 0; }
    sleep 0.2
  done
  echo "store.sh: the store did not answer in 20 s" >&2; return 1
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
