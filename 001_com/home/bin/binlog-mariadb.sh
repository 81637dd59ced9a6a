#!/bin/sh
# Starts a second MariaDB with the binary log on in ROW format, the source node of a dataspace move
# (BinlogParser). The grid reaches every cluster node on one port, so this one listens on another
# loopback address: binlog-mariadb.sh [ADDRESS[,ADDRESS...] [PORT [DATADIR [PASSWORD]]]], default 127.0.0.2 3306 /tmp/binlog-mariadb
# (a cluster address and its master's on one server); the server id is the first address's last number, so
# nodes can replicate from each other (a replica logs what it applies too).
# root has the password PASSWORD, set on a new node (empty by default: the grid's mysql-root-password); TLS is on (self-signed), as the grid's node connections ask for it. Stop it with: kill $(cat DATADIR/mariadb.pid)
# As provisioning does on a new node, mysql.TimeTable holds the time (UNIX seconds) that an event stamps every second;
# replicated, it shows a replica's lag, which the move and migration checks read. A node made a replica takes both from
# its master: set sql_log_bin=0; drop event mysql.TimeTableStamp; drop table mysql.TimeTable; then it replicates from
# the master's first binary log (mysql-bin.000001, 4; MASTER_PORT when not 3306), where the event comes disabled. Binary logs are mysql-bin.NNNNNN.
ADDR=${1:-127.0.0.2}; PORT=${2:-3306}; DIR=${3:-/tmp/binlog-mariadb}; PW=$(printf %s "${4:-}" | sed "s/'/''/g"); HOST=${ADDR%%,*}
[ -d "$DIR/data/mysql" ] || { NEW=1; mkdir -p "$DIR/data" && mariadb-install-db --no-defaults --user=$(id -un) --datadir="$DIR/data" --auth-root-authentication-method=normal >"$DIR/install.log" 2>&1; } || exit 1
[ -f "$DIR/key.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=binlog-mariadb -keyout "$DIR/key.pem" -out "$DIR/cert.pem" >/dev/null 2>&1 || exit 1
mariadbd --no-defaults --user=$(id -un) --datadir="$DIR/data" --bind-address="$ADDR" --port="$PORT" \
  --socket="$DIR/mariadb.sock" --pid-file="$DIR/mariadb.pid" --log-error="$DIR/error.log" \
  --server-id=${HOST##*.} --log-slave-updates --event-scheduler=ON --log-bin="$DIR/data/mysql-bin" --binlog-format=ROW --binlog-row-image=FULL \
  --ssl-cert="$DIR/cert.pem" --ssl-key="$DIR/key.pem" &
[ -n "$NEW" ] || export MYSQL_PWD="${4:-}"
for i in $(seq 1 60); do
  mariadb --no-defaults -h "$HOST" -P "$PORT" -u root -e 'select 1' >/dev/null 2>&1 && { [ -z "$NEW" ] && exit 0; exec mariadb --no-defaults -h "$HOST" -P "$PORT" -u root -e \
    'create table if not exists mysql.TimeTable (Time bigint not null) select unix_timestamp() as Time;
     create event if not exists mysql.TimeTableStamp on schedule every 1 second do update mysql.TimeTable set Time = unix_timestamp();
     update mysql.global_priv set priv = json_set(priv, "$.authentication_string", password('"'$PW'"')) where User = "root"; flush privileges'; }
  sleep 0.5
done
echo "MariaDB on $ADDR:$PORT did not start; see $DIR/error.log" >&2; exit 1
