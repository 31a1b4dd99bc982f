#!/usr/bin/python3
"""Stand-in for the comitup service on the D-Bus system bus (com.github.davesteele.comitup).

Starts in the state of its data file; connect(ssid, password) stores them and goes CONNECTED,
delete_connection forgets them and goes HOTSPOT. Needs Debian's python3-dbus and python3-gi.
Usage: /usr/bin/python3 stubs/comitup.py [data file]
"""
import json, sys
import dbus, dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

NAME = 'com.github.davesteele.comitup'
with open(sys.argv[1] if len(sys.argv) > 1 else 'stubs/comitup-data.json') as f:
    data = json.load(f)


class Comitup(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, '/com/github/davesteele/comitup')
        self.state_name, self.ssid, self.password = data['state'], '', ''

    @dbus.service.method(NAME, out_signature='a{ss}')
    def get_info(self):
        return data['info']

    @dbus.service.method(NAME, out_signature='aa{ss}')
    def access_points(self):
        return data['access_points']

    @dbus.service.method(NAME, out_signature='ss')
    def state(self):
        return self.state_name, self.ssid

    @dbus.service.method(NAME, in_signature='ss')
    def connect(self, ssid, password):
        self.state_name, self.ssid, self.password = 'CONNECTED', ssid, password
        print('connect', ssid, flush=True)

    @dbus.service.method(NAME)
    def delete_connection(self):
        self.state_name, self.ssid, self.password = 'HOTSPOT', '', ''
        print('delete_connection', flush=True)


DBusGMainLoop(set_as_default=True)
bus = dbus.SystemBus()
name = dbus.service.BusName(NAME, bus)
service = Comitup(bus)
GLib.MainLoop().run()
