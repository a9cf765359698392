# Stand-in for the proof-of-work captcha service (ApiClient.CAPTCHA_BASE), written for this project
# so the app can be run and tested here. It hands out challenges that CaptchaSolver solves and
# checks the answers by the same rule: for each stage i, SHA-256 of
# salt + challengeStr + ":" + i + ":" + nonce (nonce in base 36) needs stageDiff leading zero bits.
import hashlib
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler

NONCE = re.compile(r"^[0-9a-z]{1,13}$")


def zero_bits(digest: bytes) -> int:
    return len(digest) * 8 - int.from_bytes(digest, "big").bit_length()


class CaptchaService:
    """Challenges and one-use tokens, kept in memory."""

    def __init__(self, stage_diff=8, stages=2, challenge_ttl=120, token_ttl=600):
        self.stage_diff, self.stages = stage_diff, stages
        self.challenge_ttl, self.token_ttl = challenge_ttl, token_ttl
        self.lock = threading.Lock()
        self.challenges = {}  # id -> {salt, challengeStr, expires_at}
        self.tokens = {}  # token -> expires_at

    def issue(self):
        cid = secrets.token_urlsafe(16)
        c = {"salt": secrets.token_hex(8), "challengeStr": secrets.token_hex(16),
             "expires_at": int(time.time()) + self.challenge_ttl}
        with self.lock:
            now = time.time()
            for k in [k for k, v in self.challenges.items() if v["expires_at"] < now]:
                del self.challenges[k]
            self.challenges[cid] = c
        # The search range is 2^(stageDiff+8), so a stage without a solution is all but impossible.
        pow_ = {"salt": c["salt"], "challengeStr": c["challengeStr"], "difficulty": self.stage_diff,
                "stageDiff": self.stage_diff, "stages": self.stages, "range": 1 << (self.stage_diff + 8)}
        return {"ok": True, "challenge": cid, "expires_at": c["expires_at"], "pow": pow_}

    def verify(self, body):
        """Returns (status, answer). A challenge can be answered once, right or wrong."""
        nonces = body.get("nonces")
        if nonces is None and "nonce" in body:
            nonces = [body["nonce"]]
        with self.lock:
            c = self.challenges.pop(str(body.get("challenge", "")), None)
        if c is None:
            return 400, {"ok": False, "error": "Unknown or already answered challenge"}
        if time.time() > c["expires_at"]:
            return 410, {"ok": False, "error": "Challenge expired"}
        if not isinstance(nonces, list) or len(nonces) != self.stages:
            return 400, {"ok": False, "error": f"Expected {self.stages} nonces"}
        for i, nonce in enumerate(nonces):
            nonce = str(nonce)
            if not NONCE.match(nonce) or int(nonce, 36) >= 1 << (self.stage_diff + 8):
                return 400, {"ok": False, "error": f"Malformed nonce for stage {i}"}
            text = f"{c['salt']}{c['challengeStr']}:{i}:{nonce}".encode()
            if zero_bits(hashlib.sha256(text).digest()) < self.stage_diff:
                return 400, {"ok": False, "error": f"Wrong answer for stage {i}"}
        token = secrets.token_urlsafe(24)
        expires = int(time.time()) + self.token_ttl
        with self.lock:
            self.tokens[token] = expires
        return 200, {"ok": True, "token": token, "expires_at": expires}

    def token_valid(self, token):
        """Issued here, not used up and not expired."""
        with self.lock:
            exp = self.tokens.get(token or "")
            return exp is not None and exp >= time.time()

    def consume(self, token):
        with self.lock:
            self.tokens.pop(token or "", None)


class CaptchaHandler(BaseHTTPRequestHandler):
    service: CaptchaService = None

    def log_message(self, *args):
        pass

    def reply(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw or b"{}")
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.reply(400, {"ok": False, "error": "Body must be a JSON object"})
        path = self.path.split("?")[0]
        if path == "/captcha/get":
            return self.reply(200, self.service.issue())
        if path == "/captcha/verify":
            return self.reply(*self.service.verify(body))
        self.reply(404, {"ok": False, "error": "Not found"})

    def do_GET(self):
        self.reply(404 if self.path != "/" else 200, {"ok": self.path == "/", "service": "captcha stand-in"})
