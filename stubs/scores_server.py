#!/usr/bin/env python3
"""Stand-in for the scores server (scores.example), which can't be had here.

Usage: python3 stubs/scores_server.py PORT DATA_FILE
Answers GET /widgets/getjson.php?t=<team>&id=<android id> with {"jogos": [...]}: the games that the data file,
read anew at each request, lists under <team>; an unknown team gets an empty list. The app keeps its URL and
reaches this server through the JVM's http.proxyHost/http.proxyPort, so the path may come as a full URL.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/widgets/getjson.php":
            self.send_error(404)
            return
        team = parse_qs(url.query).get("t", [""])[0]
        with open(sys.argv[2], encoding="utf-8") as data:
            games = json.load(data).get(team, [])
        body = json.dumps({"jogos": games}, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
