#!/usr/bin/env bash
# Starts 003_sipcloud's window against the stand-in cloud: MariaDB with the schema loaded, an SSH
# key for the stand-in VMs, then stubs/sipcloud-launcher from 003_sipcloud/. Needs a display
# (on a headless machine: xvfb-run -a bash stubs/start-sipcloud.sh). Build first (mvn -B install).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
bash "$top/stubs/start-mariadb.sh"
cd "$top/003_sipcloud"
mkdir -p key
[ -f key/heartshapedkey.pem ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N "" -f key/heartshapedkey.pem
cd "$top/stubs/sipcloud-launcher"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="$top/stubs/sipcloud-launcher/target/classes:$(cat target/cp.txt)"
cd "$top/003_sipcloud"
exec java -cp "$cp" standin.sipcloud.Launcher
