#!/usr/bin/env python3
"""Stand-in for a Loxone Miniserver, for the loxone-java stand-in in stubs/loxone-java.

GET /data/LoxAPP3.json gives the rooms and controls of the data file; GET /jdev/sps/io/<uuid>/<cmd>
applies on, off or mode/<value> to the control (a secured control needs the visu password in
X-Visu-Password), and answers with the control's state values; state only reads them.
Every request needs Basic auth with the data file's user and password.
Usage: python3 stubs/loxone_miniserver.py [data file] [port]
"""
import base64, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(sys.argv[1] if len(sys.argv) > 1 else 'stubs/loxone-data.json') as f:
    data = json.load(f)
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8094
LOGIN = 'Basic ' + base64.b64encode(f"{data['user']}:{data['password']}".encode()).decode()
COMMANDS = {'on': ('active', 1), 'off': ('active', 0)}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        raw = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        if self.headers.get('Authorization') != LOGIN:
            return self.answer(401, {'LL': {'control': self.path, 'value': 'unauthorized', 'Code': '401'}})
        if self.path == '/data/LoxAPP3.json':
            return self.answer(200, {'rooms': data['rooms'], 'controls': data['controls']})
        parts = self.path.split('/')  # '', 'jdev', 'sps', 'io', uuid, command...
        control = data['controls'].get(parts[4]) if self.path.startswith('/jdev/sps/io/') and len(parts) > 5 else None
        if control is None:
            return self.answer(404, {'LL': {'control': self.path, 'value': 'unknown control', 'Code': '404'}})
        if control.get('isSecured') and self.headers.get('X-Visu-Password') != data['password']:
            return self.answer(401, {'LL': {'control': self.path, 'value': 'visu password needed', 'Code': '401'}})
        command, value = parts[5:], ''
        if command[0] in COMMANDS or (command[0] == 'mode' and len(command) == 2):
            state, value = COMMANDS.get(command[0]) or ('mode', float(command[1]))
            data['values'][control['states'][state]] = value
            print(f"{control['name']}.{state} = {value}", flush=True)
        elif command != ['state']:
            return self.answer(400, {'LL': {'control': self.path, 'value': 'unknown command', 'Code': '400'}})
        states = {uuid: data['values'][uuid] for uuid in control['states'].values() if uuid in data['values']}
        self.answer(200, {'LL': {'control': self.path[1:], 'value': value, 'Code': '200'}, 'states': states})


ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
