#!/bin/sh
# Starts the data bridge agent in the background (first-run setup, then the Starter).
cd "$(dirname "$0")"
ROOT=$(cd ../.. && pwd)
CP=${AGENT_CP:-$ROOT/target/classes:$ROOT/target/lib/*}
mkdir -p logs
# The desktop UI library (JFoenix) reflects into java.lang.reflect.
UI_OPTS="--add-opens java.base/java.lang.reflect=ALL-UNNAMED"
java $AGENT_OPTS -Deum.home=./ -cp "$CP" com.zoho.zr.agent.startup.PostInstallationHandler
nohup java $UI_OPTS $AGENT_OPTS -Deum.home=./ -cp "$CP" com.calvodex.eum.agent.startup.Starter "$@" >> logs/stdout.txt 2>&1 &
