#!/usr/bin/env bash
# The README's start command: ShowStations under Robolectric for a person at a terminal (see
# stubs/device/.../Launcher.java for the lines it takes), with the zalnorio analytics stand-in
# beside it, whose records show too. Build first with the README's build command.
set -e
cd "$(dirname "$0")"
exec 3< <(exec java stubs/zalnorio-server/ZalnorioServer.java target/zalnorio.p12 zalnorio 2>&1)
server=$!
trap 'sleep 1; kill $server' EXIT
read -r ready <&3 && echo "$ready"
cat <&3 &
java -cp "target/classes:target/test-classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/zalnorio-server/hosts \
  -Djavax.net.ssl.trustStore=target/zalnorio.p12 -Djavax.net.ssl.trustStorePassword=zalnorio \
  org.junit.runner.JUnitCore com.elvafen.freehindiradio.Launcher
