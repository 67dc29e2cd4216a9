#!/bin/bash
# Starts what the service and its tests need on this machine, installing what is missing:
# MariaDB (Debian's packages) with the database, its user and the schema, and the sign-in
# stand-in of stubs/. Safe to run again: what runs already is left running.
set -euo pipefail
cd "$(dirname "$0")/.."

DB_NAME=eventplanner
DB_USER=eventplanner
DB_PASSWORD=eventplanner
STUB_PORT=8089

if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	nohup mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &
	for _ in $(seq 60); do
		mariadb-admin ping >/dev/null 2>&1 && break
		sleep 1
	done
fi

mariadb -e "CREATE DATABASE IF NOT EXISTS $DB_NAME;
	CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
	GRANT ALL PRIVILEGES ON $DB_NAME.* TO '$DB_USER'@'localhost';"
mariadb "$DB_NAME" < src/main/resources/schema.sql

if ! (exec 3<>/dev/tcp/127.0.0.1/$STUB_PORT) 2>/dev/null; then
	nohup java stubs/SignInStub.java stubs/accounts.txt $STUB_PORT >/tmp/signin-stub.log 2>&1 &
	for _ in $(seq 60); do
		(exec 3<>/dev/tcp/127.0.0.1/$STUB_PORT) 2>/dev/null && break
		sleep 1
	done
fi
echo "MariaDB and the sign-in stand-in are running."
