#!/bin/sh
# Stand-in for the node-side provisioning script of a grid database node (the grid runs it over SSH
# as PROV-CMD, i.e. "sh $HOME/backup/provisioning/runner.sh OPERATION ARGS..."). The real script
# installs and manages MySQL/PostgreSQL/Redis/PgBouncer on the node; this one only records each
# operation with its arguments in $HOME/runner.log and reports success (exit 0).
# getRunningProcesses prints nothing: a fresh node runs no database processes.
echo "$(date +%s) $*" >> "$HOME/runner.log"
case "$1" in
	getRunningProcesses) ;;
	*) echo "ok" ;;
esac
exit 0
