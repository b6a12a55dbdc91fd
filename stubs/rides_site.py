#!/usr/bin/env python3
"""Stand-in for the rides site, which can't be had here (not the real server).

Serves the two endpoints the app calls, on 127.0.0.1, from a JSON data file that it reads again on
every request: the session cookie, whether the rider is online, and the orders. Accepted orders are
kept in memory and dispatched no more.

    python3 stubs/rides_site.py PORT DATA_FILE
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PORT, DATA = int(sys.argv[1]), sys.argv[2]
TAKEN = set()


class RidesSite(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def site(self):
        """The data file, or None after answering 401 when the Cookie header is not the session's."""
        with open(DATA, encoding='utf-8') as file:
            site = json.load(file)
        if self.headers.get('Cookie') == site['cookie']:
            return site
        self.answer(401, {'ok': False, 'message': 'Sessão expirada.'})

    def do_GET(self):
        if self.path.split('?')[0] != '/api/dispatch.php':
            return self.answer(404, {'ok': False})
        site = self.site()
        if site:
            order = next((o for o in site['orders'] if o['id'] not in TAKEN), None)
            self.answer(200, {'ok': True, 'enabled': site['online'], 'order': order})

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode())
        if self.path != '/api/native-accept-order.php':
            return self.answer(404, {'ok': False})
        site = self.site()
        if not site:
            return
        order_id = form.get('order_id', [''])[0]
        order = next((o for o in site['orders'] if str(o['id']) == order_id), None)
        if order is None or order['id'] in TAKEN:
            return self.answer(409, {'ok': False, 'message': f'A corrida #{order_id} não está mais disponível.'})
        TAKEN.add(order['id'])
        self.answer(200, {'ok': True, 'message': f'Corrida #{order["code"]} aceita.'})


ThreadingHTTPServer(('127.0.0.1', PORT), RidesSite).serve_forever()
