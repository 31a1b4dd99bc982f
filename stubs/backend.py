#!/usr/bin/env python3
"""Stand-in for the web backend (environment DEV, http://localhost:8092).

Serves what the JSON data file holds; an unknown id answers 404, a request whose X-Auth-Token is
neither the data file's apiKey nor a token handed out by /api/auth/login answers 401.
Usage: python3 stubs/backend.py [data file] [port]
"""
import base64, json, re, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_FILE = sys.argv[1] if len(sys.argv) > 1 else 'stubs/backend-data.json'
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8092
with open(DATA_FILE) as f:
    data = json.load(f)
tokens = {data['apiKey']}
messages = {}  # meter id -> messages posted to /api/meter/<id>/message


def lookup(table, key):
    return data.get(table, {}).get(key)


def switches_of(meter):
    return [s for s in data.get('switches', {}).values() if str(s.get('meter')) == meter]


ROUTES = [
    (r'/api/meter/(\d+)/detail', lambda m: lookup('meters', m)),
    (r'/api/meter/(\d+)/hubMeters', lambda m: None if lookup('meters', m) is None else
        [lookup('meters', str(h)) for h in data.get('hubMeters', {}).get(m, [])]),
    (r'/api/meter/(\d+)/evccYaml', lambda m: lookup('evccYaml', m)),
    (r'/api/meter/(\d+)/message', lambda m: messages.get(m, [])),
    (r'/api/switch/(\d+)/detail', lambda s: lookup('switches', s)),
    (r'/api/switch/(\d+)', lambda m: None if lookup('meters', m) is None else switches_of(m)),
    (r'/api/device/(\d+)', lambda d: lookup('devices', d)),
    (r'/api/power/meter/(\d+)', lambda m: None if lookup('meters', m) is None else
        sorted(data.get('power', {}).get(m, []), key=lambda p: p['ts'])),
]


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        raw = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'text/plain' if isinstance(body, bytes) else 'application/json')
        self.send_header('Content-Length', str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def authorized(self):
        if self.headers.get('X-Auth-Token') in tokens:
            return True
        self.answer(401, {'error': 'unauthorized'})
        return False

    def do_GET(self):
        if not self.authorized():
            return
        path = self.path.split('?')[0]
        for pattern, find in ROUTES:
            match = re.fullmatch(pattern, path)
            if match:
                found = find(match.group(1))
                if found is None:
                    return self.answer(404, {'error': 'not found'})
                return self.answer(200, found.encode() if isinstance(found, str) else found)
        self.answer(404, {'error': 'not found'})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.path == '/api/auth/login':
            auth = self.headers.get('Authorization', '')
            user, _, password = base64.b64decode(auth[6:]).decode().partition(':') if auth.startswith('Basic ') else ('', '', '')
            if data.get('users', {}).get(user) != password or not password:
                return self.answer(401, {'error': 'bad credentials'})
            token = secrets.token_hex(16)
            tokens.add(token)
            return self.answer(200, {'access_token': token})
        if not self.authorized():
            return
        match = re.fullmatch(r'/api/meter/(\d+)/message', self.path)
        if not match or lookup('meters', match.group(1)) is None:
            return self.answer(404, {'error': 'not found'})
        messages.setdefault(match.group(1), []).append(json.loads(body))
        self.answer(200, {'stored': len(messages[match.group(1)])})


ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
