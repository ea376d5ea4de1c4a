#!/usr/bin/env python3
"""Stand-in for the float-window plug-in's licence server, which cannot be had here: it answers every
check with a refusal. CheckUtil finds it through the manifest's FLOAT_WINDOW_CHECK_URL.
Usage: python3 stubs/licence_server.py [port]  (listens on 127.0.0.1, port 8765 by default)"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        package = parse_qs(urlparse(self.path).query).get("packageName", [""])[0]
        body = json.dumps({"success": False, "message": "no licence for " + package}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
