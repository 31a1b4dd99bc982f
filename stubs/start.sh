#!/usr/bin/env bash
# Starts every stand-in of stubs/ on this machine (see README): the local broker on 1883, the
# "cloud" broker on 1885, the web backend on 8092, the Iono board on 8093, the Loxone Miniserver
# on 8094, and the D-Bus system bus with the comitup stand-in. Logs go to $STUB_LOGS.
# `stubs/start.sh stop` ends them.
set -u
cd "$(dirname "$0")"
STUB_LOGS=${STUB_LOGS:-/tmp/wa-pi-stubs}
mkdir -p "$STUB_LOGS"
pkill -x mosquitto  # ours, and a Debian service that would hold port 1883
pkill -f '(backend|iono|loxone_miniserver|comitup)\.py'
pkill -f 'dbus-daemon --config-file=dbus-system\.conf'
sleep 0.5
[ "${1:-}" = stop ] && exit 0

mosquitto -c mosquitto-local.conf > "$STUB_LOGS/mosquitto-local.log" 2>&1 &
mosquitto -c mosquitto-cloud.conf > "$STUB_LOGS/mosquitto-cloud.log" 2>&1 &
python3 backend.py backend-data.json 8092 > "$STUB_LOGS/backend.log" 2>&1 &
python3 iono.py 8093 > "$STUB_LOGS/iono.log" 2>&1 &
python3 loxone_miniserver.py loxone-data.json 8094 > "$STUB_LOGS/loxone.log" 2>&1 &
mkdir -p /var/run/dbus && rm -f /var/run/dbus/system_bus_socket
dbus-daemon --config-file=dbus-system.conf --fork > "$STUB_LOGS/dbus.log" 2>&1
/usr/bin/python3 comitup.py comitup-data.json > "$STUB_LOGS/comitup.log" 2>&1 &

for port in 1883 1885 8092 8093 8094; do
  for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
for i in $(seq 50); do
  /usr/bin/python3 -c "import dbus; dbus.SystemBus().get_name_owner('com.github.davesteele.comitup')" 2>/dev/null && break; sleep 0.2
done
echo "stand-ins started, logs in $STUB_LOGS"
