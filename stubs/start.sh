#!/usr/bin/env bash
# Starts every stand-in of stubs/ on this machine (see README): the local broker on 1883, the
# "cloud" broker on 1885, the web backend on 8092, the Iono board on 8093, the Loxone Miniserver
# on 8094, and the D-Bus system bus with the comitup stand-in. Logs go to $STUB_LOGS.
# `stubs/start.sh stop` ends them. Each started process is written to $STUB_LOGS/pids with its start
# time; a stop, or the next start, ends exactly those processes and no other.
set -u
cd "$(dirname "$0")"
STUB_LOGS=${STUB_LOGS:-/tmp/wa-pi-stubs}
PIDS="$STUB_LOGS/pids"
mkdir -p "$STUB_LOGS"
started() { echo "$1 $(ps -o lstart= -p "$1")" >> "$PIDS"; }
if [ -f "$PIDS" ]; then
  ours=""
  while read -r pid since; do  # a start time that differs: the id now belongs to another process
    [ "$(ps -o lstart= -p "$pid")" = "$since" ] && kill "$pid" && ours="$ours $pid"
  done < "$PIDS"
  for i in $(seq 50); do [ -n "$ours" ] && kill -0 $ours 2>/dev/null || break; sleep 0.1; done
  rm -f "$PIDS"
fi
[ "${1:-}" = stop ] && exit 0

mosquitto -c mosquitto-local.conf > "$STUB_LOGS/mosquitto-local.log" 2>&1 & started $!
mosquitto -c mosquitto-cloud.conf > "$STUB_LOGS/mosquitto-cloud.log" 2>&1 & started $!
python3 backend.py backend-data.json 8092 > "$STUB_LOGS/backend.log" 2>&1 & started $!
python3 iono.py 8093 > "$STUB_LOGS/iono.log" 2>&1 & started $!
python3 loxone_miniserver.py loxone-data.json 8094 > "$STUB_LOGS/loxone.log" 2>&1 & started $!
mkdir -p /var/run/dbus && rm -f /var/run/dbus/system_bus_socket
started "$(dbus-daemon --config-file=dbus-system.conf --fork --print-pid 2> "$STUB_LOGS/dbus.log")"
/usr/bin/python3 comitup.py comitup-data.json > "$STUB_LOGS/comitup.log" 2>&1 & started $!

for port in 1883 1885 8092 8093 8094; do
  for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
for i in $(seq 50); do
  /usr/bin/python3 -c "import dbus; dbus.SystemBus().get_name_owner('com.github.davesteele.comitup')" 2>/dev/null && break; sleep 0.2
done
echo "stand-ins started, logs in $STUB_LOGS"
