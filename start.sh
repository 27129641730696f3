#!/bin/sh
# Starts the back-end stand-in (stubs/) and the app under Robolectric, its Android host here.
# Each line typed acts as the user: type TEXT, click TEXT, back, quit.
# The stand-in serves the files in $FILES (default target/files) under http://localhost:8765/files/.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
FILES=${FILES:-target/files}
mkdir -p "$FILES"
java stubs/BackendStandIn.java "$FILES" > target/stand-in.log 2>&1 &
trap "kill $!" EXIT
sleep 2
java -Drobolectric.usePreinstrumentedJars=false -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8766 \
    -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.ixlanix.sign.AppStart 2> target/app.log
