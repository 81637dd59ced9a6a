#!/bin/sh
# Stand-in for the node-side provisioning script of a grid database node (the grid runs it over SSH
# as PROV-CMD, i.e. "sh $HOME/backup/provisioning/runner.sh OPERATION ARGS..."). The real script
# installs and manages MySQL/PostgreSQL/Redis/PgBouncer on the node; this one only records each
# operation with its arguments in $HOME/runner.log and reports success (exit 0), except:
#   getRunningProcesses  prints nothing: a fresh node runs no database processes;
#   hasIP IP             succeeds when the node holds the virtual IP (a line of $HOME/fos/vip.txt);
#   ipAddr               the node's addresses as "ip addr" lists them: NODE_IP, and each virtual IP it holds labelled lo:vip;
#   fosRunning           succeeds when the node's failover daemon runs ($HOME/fos/running exists);
#   releaseIP IP         the node gives the virtual IP up (removes it from $HOME/fos/vip.txt);
#   installFOS [PWD] VIP MASTER TYPE  starts the failover daemon; the master ($NODE_IP = MASTER) takes the virtual IP;
#   createReferenceDB REFMASTER SCHEMA TOHOST [PASSWORD] REFTYPE DESTTYPE  copies the reference schema SCHEMA from the node's own MariaDB
#                        (MYSQL_HOST, MYSQL_TCP_PORT) to the MariaDB on TOHOST (same port), with the empty
#                        table RefTablesToCleanUp that the grid's reload of a cluster's reference schema reads;
#   checkAndStartGridMon PWD, checkAndStartRedisGridMon PWD TIME  start the grid monitor of a DR cluster ($HOME/gridmon/running);
#   handleMGMasterFailureV3 MASTER [PWD] FILE POS ...  the DR node's MariaDB (MYSQL_HOST, MYSQL_TCP_PORT) replicates from the
#                        main site's new master from binlog FILE at POS (CHANGE MASTER); prints nothing when done;
#   gridMonRunning       succeeds when the grid monitor runs;
#   exportAndImportData ID FROMSCHEMA TOHOST TOSCHEMA PASSWORD USER HOME DBTYPE DEFAULTCRITERIA JOBID [OPTION]
#                        an account move: each line of ID.txt (in HOME, the grid's app home on one machine, or $HOME) (mysqldump options, --tables T and an
#                        optional "-wWHERE") is dumped from FROMSCHEMA of the node's own MariaDB (MYSQL_HOST,
#                        MYSQL_TCP_PORT) and loaded into TOSCHEMA on TOHOST, created there if missing when ID.tables names it
#                        (the dataspace's own tables, which the destination does not have yet); markers in $HOME/exportImport/
#                        JOBID-start.moveds, then JOBID-end.moveds or JOBID-err.moveds. A replica stops applying while it dumps: the
#                        dump is of its binlog position in JOBID.pos (File, Position), where the move's binlog catch-up starts.
echo "$(date +%s) $*" >> "$HOME/runner.log"
case "$1" in
	getRunningProcesses) ;;
	hasIP) grep -qxF "$2" "$HOME/fos/vip.txt" 2>/dev/null; exit $? ;;
	fosRunning) test -e "$HOME/fos/running"; exit $? ;;
	ipAddr) echo "inet $NODE_IP/8 scope host lo"; sed 's#.*#inet &/32 scope global lo:vip#' "$HOME/fos/vip.txt" 2>/dev/null ;;
	checkAndStartGridMon|checkAndStartRedisGridMon) mkdir -p "$HOME/gridmon" && touch "$HOME/gridmon/running" ;;
	gridMonRunning) test -e "$HOME/gridmon/running"; exit $? ;;
	handleMGMasterFailureV3) m=$2; shift 2; [ $# -ge 6 ] && shift  # an empty password does not reach the script
		mysql -uroot -e "STOP SLAVE; CHANGE MASTER TO MASTER_HOST='$m', MASTER_USER='root', MASTER_LOG_FILE='$1', MASTER_LOG_POS=$2; START SLAVE" ;;
	installFOS) [ $# -ge 5 ] && shift; touch "$HOME/fos/running"; [ "$3" = "$NODE_IP" ] && echo "$2" >> "$HOME/fos/vip.txt"; echo "ok" ;;
	releaseIP) grep -vxF "$2" "$HOME/fos/vip.txt" > "$HOME/fos/vip.new"; mv "$HOME/fos/vip.new" "$HOME/fos/vip.txt" ;;
	createReferenceDB)
		p=""; [ $# -ge 7 ] && p="$5"
		mariadb-dump --no-defaults -h "${MYSQL_HOST:-127.0.0.1}" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$p" --databases "$3" \
			| mariadb --no-defaults -h "$4" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$p" || exit 1
		echo "create table if not exists RefTablesToCleanUp (TABLE_NAME varchar(255) not null primary key)" \
			| mariadb --no-defaults -h "$4" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$p" "$3" || exit 1 ;;
	exportAndImportData)
		mkdir -p "$HOME/exportImport"; m="$HOME/exportImport/${11}"; touch "$m-start.moveds"
		d="$(test -e "$8/$2.txt" && echo "$8" || echo "$HOME")"
		q="mariadb --no-defaults -h ${MYSQL_HOST:-127.0.0.1} -P ${MYSQL_TCP_PORT:-3306} -uroot --password=$6"
		$q -e "stop slave sql_thread" 2>/dev/null; $q -N -e "show master status" | cut -f1,2 > "$m.pos"
		while read -r line; do
			t=$(echo "$line" | sed -n 's/.*--tables \([^ ]*\).*/\1/p'); w=$(echo "$line" | sed -n 's/.*"-w\(.*\)"$/\1/p')
			c=--no-create-info; grep -qw -- "$t" "$d/$2.tables" 2>/dev/null && c=
			mariadb-dump --no-defaults -h "${MYSQL_HOST:-127.0.0.1}" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$6" $c --skip-triggers \
				--skip-add-locks --compact ${12} "$3" "$t" ${w:+--where="$w"} > "$m.sql" && sed -i 's/^CREATE TABLE `/CREATE TABLE IF NOT EXISTS `/' "$m.sql" \
				&& mariadb --no-defaults -h "$4" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$6" "$5" < "$m.sql" || { $q -e "start slave sql_thread" 2>/dev/null; touch "$m-err.moveds"; exit 1; }
		done < "$d/$2.txt"
		$q -e "start slave sql_thread" 2>/dev/null; touch "$m-end.moveds" ;;
	*) echo "ok" ;;
esac
exit 0
