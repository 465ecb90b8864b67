#!/bin/sh
# Starts the server; run it after the build (mvn package), from any folder. Hot-fix jars in ../fixes come first on the class path.
cd "$(dirname "$0")" || exit 1
JAVA_OPTS="-Dserver.home=.. -Dconnection.track=false"
exec java $JAVA_OPTS -cp "../fixes/*:../../target/classes:$(cat ../../target/classpath.txt)" com.adventnet.mspdesk.server.ServerStart
