# Stand-in for Google's sign-in and the YouTube Data API, on this machine, for trying and testing.
# Usage: python3 stubs/google_stub.py PORT "CHANNEL TITLE" FOLDER
import json, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

PORT, TITLE, FOLDER = int(sys.argv[1]), sys.argv[2], sys.argv[3]
codes, refresh_tokens, access_tokens = {}, set(), set()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        for header in headers:
            self.send_header(*header)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[7:] in access_tokens

    def new_access_token(self):
        token = secrets.token_hex(16)
        access_tokens.add(token)
        return token

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/o/oauth2/auth" and "redirect_uri" in query:
            code = secrets.token_hex(8)
            codes[code] = query["redirect_uri"]
            self.answer(302, headers=[("Location", query["redirect_uri"] + "?" + urlencode({"code": code}))])
        elif url.path == "/youtube/v3/channels" and query.get("mine") == "true":
            if not self.authorized():
                return self.answer(401, {"error": "unauthorized"})
            self.answer(200, {"items": [{"kind": "youtube#channel", "snippet": {"title": TITLE}}]})
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path == "/o/oauth2/token":
            form = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode()).items()}
            grant = form.get("grant_type")
            if grant == "authorization_code" and codes.get(form.get("code"), 0) == form.get("redirect_uri"):
                del codes[form["code"]]
                refresh = secrets.token_hex(16)
                refresh_tokens.add(refresh)
                return self.answer(200, {"access_token": self.new_access_token(), "refresh_token": refresh,
                                         "token_type": "Bearer", "expires_in": 3600})
            if grant == "refresh_token" and form.get("refresh_token") in refresh_tokens:
                return self.answer(200, {"access_token": self.new_access_token(), "token_type": "Bearer", "expires_in": 3600})
            return self.answer(400, {"error": "invalid_grant"})
        self.answer(404, {"error": "not found"})


ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
