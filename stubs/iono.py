#!/usr/bin/env python3
"""Stand-in for an Iono relay board: GET /doxset?params=<relay>,<value> sets the relay (1-based)
and answers as the board does; GET /relays lists the relay states for a user to check.
Usage: python3 stubs/iono.py [port]
"""
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8093
relays = {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/relays':
            body = relays
        elif url.path == '/doxset':
            relay, value = parse_qs(url.query)['params'][0].split(',')
            relays[relay] = int(value)
            body = {'id': 'relay', 'method': 'logic', 'name': 'doxset', 'source': 'app', 'state': 'set',
                    'connected': True, 'return_value': relays[relay]}
        else:
            return self.send_error(404)
        raw = json.dumps(body).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
