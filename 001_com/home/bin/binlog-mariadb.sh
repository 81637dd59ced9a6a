#!/bin/sh
# Starts a second MariaDB with the binary log on in ROW format, the source node of a dataspace move
# (BinlogParser). The grid reaches every cluster node on one port, so this one listens on another
# loopback address: binlog-mariadb.sh [ADDRESS [PORT [DATADIR]]], default 127.0.0.2 3306 /tmp/binlog-mariadb.
# root has an empty password; TLS is on (self-signed), as the grid's node connections ask for it. Stop it with: kill $(cat DATADIR/mariadb.pid)
ADDR=${1:-127.0.0.2}; PORT=${2:-3306}; DIR=${3:-/tmp/binlog-mariadb}
[ -d "$DIR/data/mysql" ] || { mkdir -p "$DIR/data" && mariadb-install-db --no-defaults --user=$(id -un) --datadir="$DIR/data" --auth-root-authentication-method=normal >"$DIR/install.log" 2>&1; } || exit 1
[ -f "$DIR/key.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=binlog-mariadb -keyout "$DIR/key.pem" -out "$DIR/cert.pem" >/dev/null 2>&1 || exit 1
mariadbd --no-defaults --user=$(id -un) --datadir="$DIR/data" --bind-address="$ADDR" --port="$PORT" \
  --socket="$DIR/mariadb.sock" --pid-file="$DIR/mariadb.pid" --log-error="$DIR/error.log" \
  --server-id=2 --log-bin="$DIR/data/binlog" --binlog-format=ROW --binlog-row-image=FULL \
  --ssl-cert="$DIR/cert.pem" --ssl-key="$DIR/key.pem" &
for i in $(seq 1 60); do
  mariadb --no-defaults -h "$ADDR" -P "$PORT" -u root -e 'select 1' >/dev/null 2>&1 && exit 0
  sleep 0.5
done
echo "MariaDB on $ADDR:$PORT did not start; see $DIR/error.log" >&2; exit 1
