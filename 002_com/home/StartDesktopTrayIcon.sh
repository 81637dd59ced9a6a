#!/bin/sh
# Shows the tray icon (needs a desktop with a system tray).
cd "$(dirname "$0")"
ROOT=$(cd ../.. && pwd)
CP=${AGENT_CP:-$ROOT/target/classes:$ROOT/target/lib/*}
mkdir -p logs
nohup java $AGENT_OPTS -Deum.home="$(pwd)/" -cp "$CP" com.zoho.databridge.desktop.ui.TrayIconOnDesktop >> logs/tray.txt 2>&1 &
