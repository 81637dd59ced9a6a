#!/bin/sh
# Stops the agent started by StartServer.sh; -force kills it at once.
cd "$(dirname "$0")"
[ -f logs/agent.pid ] || exit 0
if [ "$1" = "-force" ]; then kill -9 "$(cat logs/agent.pid)"; else kill "$(cat logs/agent.pid)"; fi
rm -f logs/agent.pid
