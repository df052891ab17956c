# Stand-in for Google's sign-in and the YouTube Data API, on this machine, for trying and testing.
# Usage: python3 stubs/google_stub.py PORT "CHANNEL TITLE" FOLDER (for the uploaded videos)
import gzip, json, os, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

PORT, TITLE, FOLDER = int(sys.argv[1]), sys.argv[2], sys.argv[3]
codes, refresh_tokens, access_tokens = {}, set(), set()


def new_token(tokens):
    token = secrets.token_hex(16)
    tokens.add(token)
    return token


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, location=None):
        data = json.dumps(body).encode()
        self.send_response(status)
        if location:
            self.send_header("Location", location)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        scheme, _, token = self.headers.get("Authorization", "").partition(" ")
        return scheme == "Bearer" and token in access_tokens

    def body(self):
        if self.headers.get("Transfer-Encoding") == "chunked":
            data = b""
            while size := int(self.rfile.readline(), 16):
                data += self.rfile.read(size)
                self.rfile.readline()
            self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        return gzip.decompress(data) if self.headers.get("Content-Encoding") == "gzip" else data

    def do_GET(self):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query))
        if url.path == "/o/oauth2/auth" and "redirect_uri" in query:
            code = secrets.token_hex(8)
            codes[code] = query["redirect_uri"]
            self.answer(302, {}, query["redirect_uri"] + "?" + urlencode({"code": code}))
        elif url.path == "/youtube/v3/channels" and query.get("mine") == "true" and self.authorized():
            self.answer(200, {"items": [{"kind": "youtube#channel", "snippet": {"title": TITLE}}]})
        else:
            self.answer(401, {"error": "refused"})

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.body()
        if url.path == "/o/oauth2/token":
            form = dict(parse_qsl(body.decode()))
            grant, code = form.get("grant_type"), form.get("code")
            if grant == "authorization_code" and code in codes and codes.pop(code) == form.get("redirect_uri"):
                # a refresh token for the first consent only
                tokens = {} if refresh_tokens else {"refresh_token": new_token(refresh_tokens)}
            elif grant == "refresh_token" and form.get("refresh_token") in refresh_tokens:
                tokens = {}
            else:
                return self.answer(400, {"error": "invalid_grant"})
            return self.answer(200, dict(tokens, access_token=new_token(access_tokens), token_type="Bearer", expires_in=3600))
        if url.path != "/upload/youtube/v3/videos" or not self.authorized():
            return self.answer(401, {"error": "refused"})
        # multipart/related: the video's JSON, then the media
        boundary = b"--" + self.headers.get_param("boundary").encode()
        meta, media = [part.split(b"\r\n\r\n", 1)[1][:-2] for part in body.split(boundary)[1:3]]
        video = {key: value for key, value in json.loads(meta).items() if key in ("snippet", "status")}
        video["id"] = secrets.token_hex(6)
        with open(os.path.join(FOLDER, video["id"] + ".mp4"), "wb") as file:
            file.write(media)
        with open(os.path.join(FOLDER, video["id"] + ".json"), "w") as file:
            json.dump(video, file)
        self.answer(200, video)


ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
