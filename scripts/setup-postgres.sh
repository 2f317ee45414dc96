#!/usr/bin/env bash
# Installs Debian's PostgreSQL where it is missing, starts it, and creates the back end's user and
# its databases: backend for the program, backend_test for the tests. Run it as root.
set -euo pipefail

if ! command -v pg_lsclusters >/dev/null || [ -z "$(pg_lsclusters -h)" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
pg_lsclusters -h | while read -r version cluster _; do
    pg_ctlcluster "$version" "$cluster" start || true
done

psql_postgres() {
    runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"
}
for _ in $(seq 30); do psql_postgres "SELECT 1" >/dev/null 2>&1 && break; sleep 1; done

if [ -z "$(psql_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'backend'")" ]; then
    psql_postgres "CREATE USER backend PASSWORD 'backend'"
fi
for db in backend backend_test; do
    if [ -z "$(psql_postgres "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
        psql_postgres "CREATE DATABASE $db OWNER backend"
    fi
done
