#!/usr/bin/env bash
# Test helper: starts the Cassandra that the driver's integration tests talk to, a
# single-node Apache Cassandra 5.0 (org.apache.cassandra:cassandra-all from Maven
# Central, no tarball, no docker), in the background and waits until the CQL native
# port accepts connections. Stop it with stop.sh (uses the pid file).
# The ports default to values off Cassandra's usual 9042/7000/7199.
#
# Env overrides (all optional):
#   CASS_HOME   dir holding pom.xml, cassandra.yaml, logback.xml  (default: this script's dir)
#   CASS_BASE   work area for jars + data                          (default: /tmp/cassandra-jdbc-test)
#   CASS_LIB    jar dir (filled by mvn dependency:copy-dependencies) (default: $CASS_BASE/lib)
#   CASS_DATA   storage dir: data/ commitlog/ hints/ saved_caches/ logs/ pid file (default: $CASS_BASE/data)
#   CASS_JAVA   java binary, must be 11 or 17 for Cassandra 5.0   (default: java)
#   CASS_HEAP   -Xms/-Xmx                                          (default: 1G; 512M also works)
#   CASS_PORT   native transport port                              (default: 19042)
#   CASS_STORAGE_PORT internode port, also the seed's port            (default: 17000)
#   CASS_JMX_PORT     local JMX port (nodetool -p)                    (default: 17199)
#   CASS_AUTH=1 use PasswordAuthenticator + CassandraAuthorizer (login cassandra/cassandra)
#   CASS_WAIT   seconds to wait for the port                       (default: 180)
#   CASS_EXTRA_OPTS extra JVM flags, e.g. -Dcassandra.settings.<yaml_key>=<value>
#   CASS_TLS=1  client TLS as an option on the native port (plain connections still work), with a
#               self-signed key for localhost/127.0.0.1 made by keytool in $CASS_DATA/tls:
#               keystore.jks and the clients' truststore.jks, both with password 'cassandra'
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CASS_HOME="${CASS_HOME:-$HERE}"
CASS_BASE="${CASS_BASE:-/tmp/cassandra-jdbc-test}"
CASS_LIB="${CASS_LIB:-$CASS_BASE/lib}"
CASS_DATA="${CASS_DATA:-$CASS_BASE/data}"
CASS_LOGS="$CASS_DATA/logs"
CASS_JAVA="${CASS_JAVA:-java}"
CASS_HEAP="${CASS_HEAP:-1G}"
CASS_PORT="${CASS_PORT:-19042}"
CASS_STORAGE_PORT="${CASS_STORAGE_PORT:-17000}"
CASS_JMX_PORT="${CASS_JMX_PORT:-17199}"
CASS_WAIT="${CASS_WAIT:-180}"
PIDFILE="$CASS_DATA/cassandra.pid"

mkdir -p "$CASS_DATA" "$CASS_LOGS"
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  echo "cassandra already running, pid $(cat "$PIDFILE")"; exit 0
fi
for p in "$CASS_PORT" "$CASS_STORAGE_PORT" "$CASS_JMX_PORT"; do
  if (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null; then
    echo "port $p is already in use by another process" >&2; exit 1
  fi
done

# 1. jars from Maven Central (once; ~100 jars, ~67 MB)
if ! ls "$CASS_LIB"/cassandra-all-*.jar >/dev/null 2>&1; then
  echo "fetching cassandra-all and its dependencies into $CASS_LIB"
  if ! mvn -B -f "$CASS_HOME/pom.xml" dependency:copy-dependencies \
      -DoutputDirectory="$CASS_LIB" -DincludeScope=runtime >"$CASS_LOGS/mvn.log" 2>&1; then
    tail -30 "$CASS_LOGS/mvn.log" >&2; echo "mvn failed, see $CASS_LOGS/mvn.log" >&2; exit 1
  fi
fi
CP="$(ls "$CASS_LIB"/*.jar | tr '\n' ':')"
JAMM="$(ls "$CASS_LIB"/jamm-*.jar | head -1)"

FRESH=1; [ -d "$CASS_DATA/data/system_auth" ] && FRESH=0
# the yaml actually used: a copy with the storage (and seed) port filled in
sed -e "s/^storage_port:.*/storage_port: $CASS_STORAGE_PORT/" \
    -e "s/127\.0\.0\.1:7000/127.0.0.1:$CASS_STORAGE_PORT/" \
    "$CASS_HOME/cassandra.yaml" >"$CASS_DATA/cassandra.yaml"
if [ "${CASS_TLS:-0}" = 1 ]; then
  TLS="$CASS_DATA/tls"
  if [ ! -f "$TLS/truststore.jks" ]; then
    mkdir -p "$TLS"
    keytool -genkeypair -alias node -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
      -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$TLS/keystore.jks" -storetype JKS \
      -storepass cassandra -keypass cassandra >/dev/null 2>&1
    keytool -exportcert -alias node -keystore "$TLS/keystore.jks" -storepass cassandra \
      -file "$TLS/node.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias node -file "$TLS/node.crt" -keystore "$TLS/truststore.jks" \
      -storetype JKS -storepass cassandra >/dev/null 2>&1
  fi
  cat >>"$CASS_DATA/cassandra.yaml" <<EOF
client_encryption_options:
  enabled: true
  optional: true
  keystore: $TLS/keystore.jks
  keystore_password: cassandra
EOF
fi

JVM_OPTS=(
  -Xms"$CASS_HEAP" -Xmx"$CASS_HEAP" -Xss256k
  -XX:+UseG1GC -XX:+ExitOnOutOfMemoryError -XX:+PerfDisableSharedMem
  -Djava.net.preferIPv4Stack=true
  -Djdk.attach.allowAttachSelf=true
  -Dio.netty.tryReflectionSetAccessible=true
  -Djava.rmi.server.hostname=127.0.0.1
  -javaagent:"$JAMM"
  # --- Java 17 module flags (what Cassandra's conf/jvm17-server.options grants) ---
  --add-exports java.base/jdk.internal.misc=ALL-UNNAMED
  --add-exports java.base/jdk.internal.ref=ALL-UNNAMED
  --add-exports java.base/sun.nio.ch=ALL-UNNAMED
  --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED
  --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED
  --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED
  --add-exports java.sql/java.sql=ALL-UNNAMED
  --add-exports java.base/java.lang.ref=ALL-UNNAMED
  --add-exports jdk.unsupported/sun.misc=ALL-UNNAMED
  --add-opens java.base/java.lang.module=ALL-UNNAMED
  --add-opens java.base/jdk.internal.loader=ALL-UNNAMED
  --add-opens java.base/jdk.internal.ref=ALL-UNNAMED
  --add-opens java.base/jdk.internal.reflect=ALL-UNNAMED
  --add-opens java.base/jdk.internal.math=ALL-UNNAMED
  --add-opens java.base/jdk.internal.module=ALL-UNNAMED
  --add-opens java.base/jdk.internal.util.jar=ALL-UNNAMED
  --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED
  --add-opens java.base/java.io=ALL-UNNAMED
  --add-opens java.base/java.nio=ALL-UNNAMED
  --add-opens java.base/java.util.concurrent=ALL-UNNAMED
  --add-opens java.base/java.util=ALL-UNNAMED
  --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED
  --add-opens java.base/java.lang=ALL-UNNAMED
  --add-opens java.base/java.math=ALL-UNNAMED
  --add-opens java.base/java.lang.reflect=ALL-UNNAMED
  --add-opens java.base/java.net=ALL-UNNAMED
  # --- Cassandra properties ---
  -Dcassandra.config="file://$CASS_DATA/cassandra.yaml"
  -Dcassandra.storagedir="$CASS_DATA"
  -Dcassandra.logdir="$CASS_LOGS"
  -Dlogback.configurationFile="file://$CASS_HOME/logback.xml"
  -Dcassandra-foreground=yes
  -Dcassandra.native_transport_port="$CASS_PORT"
  -Dcassandra.jmx.local.port="$CASS_JMX_PORT"
  -Dcassandra.skip_wait_for_gossip_to_settle=0
  -Dcassandra.superuser_setup_delay_ms=0
  -Dcassandra.config.allow_system_properties=true
)
if [ "${CASS_AUTH:-0}" = 1 ]; then
  JVM_OPTS+=( -Dcassandra.settings.authenticator=PasswordAuthenticator
              -Dcassandra.settings.authorizer=CassandraAuthorizer )
fi

cd "$CASS_DATA"
START=$(date +%s.%N)
# shellcheck disable=SC2086
nohup setsid "$CASS_JAVA" "${JVM_OPTS[@]}" ${CASS_EXTRA_OPTS:-} -cp "$CP" \
  org.apache.cassandra.service.CassandraDaemon \
  >"$CASS_LOGS/stdout.log" 2>&1 </dev/null &
PID=$!
echo "$PID" >"$PIDFILE"
echo "cassandra starting, pid $PID, log $CASS_LOGS/stdout.log (full: $CASS_LOGS/system.log)"

up=0
for ((i = 0; i < CASS_WAIT * 5; i++)); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "cassandra died during startup; last log lines:" >&2
    tail -40 "$CASS_LOGS/stdout.log" >&2
    rm -f "$PIDFILE"; exit 1
  fi
  if (exec 3<>"/dev/tcp/127.0.0.1/$CASS_PORT") 2>/dev/null; then up=1; break; fi
  sleep 0.2
done
if [ $up = 0 ]; then
  echo "timeout: port $CASS_PORT not open after ${CASS_WAIT}s" >&2
  tail -40 "$CASS_LOGS/stdout.log" >&2; exit 1
fi
# On a fresh data dir the default superuser 'cassandra' is created just after the
# port opens: wait for it so that an immediate login with cassandra/cassandra works.
if [ $FRESH = 1 ]; then
  for ((i = 0; i < 150; i++)); do
    grep -q "Created default superuser role" "$CASS_LOGS/stdout.log" && break
    sleep 0.2
  done
fi
printf 'cassandra up on 127.0.0.1:%s after %.1f s (pid %s)\n' "$CASS_PORT" \
  "$(echo "$(date +%s.%N) - $START" | bc)" "$PID"
