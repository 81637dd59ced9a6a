#!/bin/sh
# Stand-in for the node-side provisioning script of a grid database node (the grid runs it over SSH
# as PROV-CMD, i.e. "sh $HOME/backup/provisioning/runner.sh OPERATION ARGS..."). The real script
# installs and manages MySQL/PostgreSQL/Redis/PgBouncer on the node; this one only records each
# operation with its arguments in $HOME/runner.log and reports success (exit 0), except:
#   getRunningProcesses  prints nothing: a fresh node runs no database processes;
#   hasIP IP             succeeds when the node holds the virtual IP (a line of $HOME/fos/vip.txt);
#   ipAddr               the node's addresses as "ip addr" lists them: NODE_IP, and each virtual IP it holds labelled lo:vip;
#   hostAddrs            the node's addresses as "hostname -I" lists them: its own (MYSQL_HOST, else NODE_IP), then its virtual IPs;
#   fosRunning           succeeds when the node's failover daemon runs ($HOME/fos/running exists);
#   releaseIP IP         the node gives the virtual IP up (removes it from $HOME/fos/vip.txt);
#   installFOS [PWD] VIP MASTER TYPE  starts the failover daemon; the master ($NODE_IP = MASTER) takes the virtual IP;
#   createReferenceDB REFMASTER SCHEMA TOHOST [PASSWORD] REFTYPE DESTTYPE  copies the reference schema SCHEMA from the node's own MariaDB
#                        (MYSQL_HOST, MYSQL_TCP_PORT) to the MariaDB on TOHOST (same port), with the empty
#                        table RefTablesToCleanUp that the grid's reload of a cluster's reference schema reads;
#   checkAndStartGridMon PWD, checkAndStartRedisGridMon PWD TIME  start the grid monitor of a DR cluster ($HOME/gridmon/running);
#   handleMGMasterFailureV3 MASTER [PWD] FILE POS ...  the DR node's MariaDB (MYSQL_HOST, MYSQL_TCP_PORT) replicates from the
#                        main site's new master (same port) from binlog FILE at POS (CHANGE MASTER); prints nothing when done;
#   gridMonRunning       succeeds when the grid monitor runs;
#   installMySQL PASSWORD ... OPERATION MASTER ...  a slave's install (OPERATION installNewSlave, handleSlaveFailure or
#                        handleMasterFailure), when the node's MariaDB (MYSQL_HOST, set) runs: it drops its own schemas, loads
#                        MASTER's (same port) with its binlog position and replicates from there (no time-table event of its own);
#   configureMySQLReplication PASSWORD MASTER off FILE POS  the node's MariaDB replicates from MASTER (same port) at FILE, POS;
#   copyData MYSQL TOHOST PASSWORD SCHEMA COPY_ALL|COPY_ACTIVESPACE [FILE]  copies SCHEMA of the node's MariaDB into
#                        TOHOST (same port): each line TABLE#MODULE#WHERE of FILE limits that table's rows, the other tables
#                        (all of them when FILE is not on the node) go whole; then marks it copied (STEP 3) in TOHOST's
#                        dbsasdb.SchemaMigStatus;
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
	hostAddrs) echo ${MYSQL_HOST:-$NODE_IP} $(cat "$HOME/fos/vip.txt" 2>/dev/null) ;;
	checkAndStartGridMon|checkAndStartRedisGridMon) mkdir -p "$HOME/gridmon" && touch "$HOME/gridmon/running" ;;
	gridMonRunning) test -e "$HOME/gridmon/running"; exit $? ;;
	handleMGMasterFailureV3) m=$2; shift 2; [ $# -ge 6 ] && shift  # an empty password does not reach the script
		mysql -uroot -e "STOP SLAVE; CHANGE MASTER TO MASTER_HOST='$m', MASTER_PORT=${MYSQL_TCP_PORT:-3306}, MASTER_USER='root', MASTER_LOG_FILE='$1', MASTER_LOG_POS=$2; START SLAVE" ;;
	installFOS) [ $# -ge 5 ] && shift; mkdir -p "$HOME/fos" && touch "$HOME/fos/running" || exit 1
		[ "$3" = "$NODE_IP" ] && ! grep -qxF "$2" "$HOME/fos/vip.txt" 2>/dev/null && echo "$2" >> "$HOME/fos/vip.txt"; echo "ok" ;;
	releaseIP) grep -vxF "$2" "$HOME/fos/vip.txt" > "$HOME/fos/vip.new"; mv "$HOME/fos/vip.new" "$HOME/fos/vip.txt" ;;
	createReferenceDB)
		p=""; [ $# -ge 7 ] && p="$5"
		mariadb-dump --no-defaults -h "${MYSQL_HOST:-127.0.0.1}" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$p" --databases "$3" \
			> "$HOME/ref.sql" && mariadb --no-defaults -h "$4" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$p" < "$HOME/ref.sql" || exit 1
		echo "create table if not exists RefTablesToCleanUp (TABLE_NAME varchar(255) not null primary key)" \
			| mariadb --no-defaults -h "$4" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$p" "$3" || exit 1 ;;
	installMySQL) pw=$2; while [ $# -gt 0 ] && ! echo "$1" | grep -qxE 'installNewSlave|handleSlaveFailure|handleMasterFailure'; do shift; done
		q="mariadb --no-defaults -h ${MYSQL_HOST:-127.0.0.1} -P ${MYSQL_TCP_PORT:-3306} -uroot --password=$pw"
		[ $# -ge 2 ] && [ -n "$MYSQL_HOST" ] && $q -e "select 1" >/dev/null 2>&1 || { echo "ok"; exit 0; }
		d=$($q -N -e "select group_concat(concat('drop database \`', schema_name, '\`;') separator ' ') from information_schema.schemata where schema_name not in ('mysql', 'information_schema', 'performance_schema', 'sys')")
		$q -e "stop slave; reset slave all; set sql_log_bin=0; drop event if exists mysql.TimeTableStamp; ${d#NULL}" || exit 1
		mariadb-dump --no-defaults -h "$2" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$pw" --all-databases --ignore-table=mysql.gtid_slave_pos --single-transaction --master-data=2 \
			> "$HOME/install.sql" && $q --init-command="set sql_log_bin=0" < "$HOME/install.sql" || exit 1
		p=$(sed -n "s/^-- CHANGE MASTER TO \(MASTER_LOG_FILE=.*\);$/\1/p" "$HOME/install.sql" | head -1)
		$q -e "set sql_log_bin=0; drop event if exists mysql.TimeTableStamp; change master to master_host='$2', master_port=${MYSQL_TCP_PORT:-3306}, master_user='root', master_password='$pw', $p; start slave" || exit 1 ;;
	configureMySQLReplication)
		mariadb --no-defaults -h "${MYSQL_HOST:-127.0.0.1}" -P "${MYSQL_TCP_PORT:-3306}" -uroot --password="$2" -e "stop slave;
			set sql_log_bin=0; drop event if exists mysql.TimeTableStamp; change master to master_host='$3', master_port=${MYSQL_TCP_PORT:-3306}, master_user='root', master_password='$2', master_log_file='$5', master_log_pos=$6; start slave" || exit 1 ;;
	copyData)
		o="--no-defaults -P ${MYSQL_TCP_PORT:-3306} -uroot --password=$4"; f="$(eval echo "${7:-}")"
		mariadb $o -h "$3" -e "create database if not exists \`$5\`" || exit 1
		mariadb-dump $o -h "${MYSQL_HOST:-127.0.0.1}" --no-data --skip-triggers "$5" > "$HOME/copy.sql" && mariadb $o -h "$3" "$5" < "$HOME/copy.sql" || exit 1
		for t in $(mariadb $o -h "${MYSQL_HOST:-127.0.0.1}" -N -e "show full tables from \`$5\` where Table_type = 'BASE TABLE'" | cut -f1); do
			w=$(grep "^$t#" "$f" 2>/dev/null | head -1 | cut -d'#' -f3-)
			mariadb-dump $o -h "${MYSQL_HOST:-127.0.0.1}" --no-create-info --skip-triggers "$5" "$t" ${w:+--where="$w"} > "$HOME/copy.sql" && mariadb $o -h "$3" "$5" < "$HOME/copy.sql" || exit 1
		done
		mariadb $o -h "$3" -e "set sql_log_bin=0; update dbsasdb.SchemaMigStatus set STEP = 3 where SCHEMA_NAME = '$5'" || exit 1 ;;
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
