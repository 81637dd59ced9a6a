#!/bin/sh
# Stand-in for the node-side provisioning script of a grid database node (the grid runs it over SSH
# as PROV-CMD, i.e. "sh $HOME/backup/provisioning/runner.sh OPERATION ARGS..."). The real script
# installs and manages MySQL/PostgreSQL/Redis/PgBouncer on the node; this one only records each
# operation with its arguments in $HOME/runner.log and reports success (exit 0), except:
#   getRunningProcesses  prints nothing: a fresh node runs no database processes;
#   hasIP IP             succeeds when the node holds the virtual IP (a line of $HOME/fos/vip.txt);
#   fosRunning           succeeds when the node's failover daemon runs ($HOME/fos/running exists);
#   releaseIP IP         the node gives the virtual IP up (removes it from $HOME/fos/vip.txt);
#   installFOS [PWD] VIP MASTER TYPE  starts the failover daemon; the master ($NODE_IP = MASTER) takes the virtual IP.
echo "$(date +%s) $*" >> "$HOME/runner.log"
case "$1" in
	getRunningProcesses) ;;
	hasIP) grep -qxF "$2" "$HOME/fos/vip.txt" 2>/dev/null; exit $? ;;
	fosRunning) test -e "$HOME/fos/running"; exit $? ;;
	installFOS) [ $# -ge 5 ] && shift; touch "$HOME/fos/running"; [ "$3" = "$NODE_IP" ] && echo "$2" >> "$HOME/fos/vip.txt"; echo "ok" ;;
	releaseIP) grep -vxF "$2" "$HOME/fos/vip.txt" > "$HOME/fos/vip.new"; mv "$HOME/fos/vip.new" "$HOME/fos/vip.txt" ;;
	*) echo "ok" ;;
esac
exit 0
