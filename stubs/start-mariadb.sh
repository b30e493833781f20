#!/usr/bin/env bash
# Starts this machine's MariaDB server if it is not running, and loads 003_sipcloud's schema.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! mariadb -e 'SELECT 1' >/dev/null 2>&1; then
  service mariadb start >/dev/null
fi
mariadb < 003_sipcloud/sql/schema.sql
