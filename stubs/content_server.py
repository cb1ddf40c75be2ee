#!/usr/bin/env python3
"""Stand-in for the app's content server, which can't be had here (Python 3 standard library only).

Serves on localhost:8080, the default of the app's URL settings, from the files in stubs/data:
  GET /<file>           that JSON file as it is (DownloadService asks for content.json?oauth_tocken=123456)
  GET /settings?amid=N  from settings.json: the AppMaster entries whose AMID is greater than N and the
                        whole TodayTrandingMaster list, each flagged "1" when it is not empty, else "0"
Anything else: 404.
"""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/settings":
            with open(os.path.join(DATA, "settings.json")) as f:
                settings = json.load(f)
            amid = int(parse_qs(url.query).get("amid", ["0"])[0])
            apps = [app for app in settings["AppMaster"] if int(app["AMID"]) > amid]
            trending = settings["TodayTrandingMaster"]
            self.answer(json.dumps({"AppDataSuccess": "1" if apps else "0",
                                    "TodayTrandingSuccess": "1" if trending else "0",
                                    "AppMaster": apps, "TodayTrandingMaster": trending}).encode())
            return
        name = os.path.join(DATA, os.path.basename(url.path))
        if not os.path.isfile(name):
            self.send_error(404)
            return
        with open(name, "rb") as f:
            self.answer(f.read())

    def answer(self, body):
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", 8080), Handler).serve_forever()
