# Stand-in for the mail API (ApiClient.API_BASE and API_ROOT), written for this project so the app
# can be run and tested here. It serves the requests ApiClient makes, with the fields ApiClient
# reads, and keeps accounts, sessions and mailboxes in memory. Timestamps are epoch seconds;
# message flags: bit 1 read, bit 2 starred.
import base64
import hashlib
import html
import json
import re
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlsplit

DOMAIN = "mailbox.example"
SYSTEM = ["inbox", "starred", "sent", "drafts", "archive", "spam", "trash"]
ADDRESS = re.compile(r"^[^@\s<>,]+@[^@\s<>,]+$")
READ, STARRED = 1, 2
MAX_SEND_BYTES = 25 * 1024 * 1024


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


class Raw:
    def __init__(self, data, ctype, filename=None):
        self.data, self.ctype, self.filename = data, ctype, filename


class Request:
    def __init__(self, query, headers, raw):
        self.query, self.headers, self.raw = query, headers, raw

    def json(self):
        try:
            body = json.loads(self.raw or b"{}")
        except ValueError:
            raise HttpError(400, "Body must be JSON")
        if not isinstance(body, dict):
            raise HttpError(400, "Body must be a JSON object")
        return body


def address_of(text):
    """'Name <a@b>' or 'a@b' -> 'a@b' (lowercased)."""
    m = re.search(r"<([^>]*)>", text or "")
    return (m.group(1) if m else text or "").strip().lower()


def preview_of(body, is_html):
    text = html.unescape(re.sub(r"<[^>]+>", " ", body)) if is_html else body
    return " ".join(text.split())[:140]


def hash_password(password, salt):
    return hashlib.sha256((salt + password).encode()).hexdigest()


def png(size, c1, c2):
    """A small diagonal-gradient PNG (used as a seeded profile photo)."""
    rows = []
    for y in range(size):
        row = bytearray(b"\0")
        for x in range(size):
            t = (x + y) / (2 * size - 2)
            row += bytes(int(a + (b - a) * t) for a, b in zip(c1, c2))
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


def multipart_file(ctype, raw, field):
    """(bytes, part content type) of the named field of a multipart/form-data body, or None."""
    m = re.search(r'boundary="?([^";]+)"?', ctype or "")
    if not m or not ctype.startswith("multipart/form-data"):
        return None
    for part in raw.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep:
            continue
        head = head.decode("utf-8", "replace")
        if re.search(r';\s*name="%s"' % re.escape(field), head):
            mt = re.search(r"content-type:\s*([^\r\n]+)", head, re.I)
            return data[:-2] if data.endswith(b"\r\n") else data, (mt.group(1).strip() if mt else "")
    return None


# method, path pattern, handler name, bearer token needed
ROUTES = [(m, re.compile(p + "$"), name, auth) for m, p, name, auth in [
    ("POST", r"(?:/api)?/__reset", "reset_state", False),  # tests post it under API_BASE
    ("GET", r"/avatars/([\w.-]+)", "avatar_file", False),
    ("POST", r"/api/auth/login", "login", False),
    ("POST", r"/api/auth/otp-verify", "otp_verify", False),
    ("POST", r"/api/auth/send-code", "send_code", False),
    ("POST", r"/api/auth/register", "register", False),
    ("GET", r"/api/account", "account_get", True),
    ("POST", r"/api/account", "account_update", True),
    ("POST", r"/api/account/password", "account_password", True),
    ("POST", r"/api/account/avatar", "account_avatar", True),
    ("GET", r"/api/mailbox/folders", "folders_list", True),
    ("GET", r"/api/mailbox/messages", "messages_list", True),
    ("GET", r"/api/mailbox/messages/([\w-]+)", "message_get", True),
    ("DELETE", r"/api/mailbox/messages/([\w-]+)", "message_delete", True),
    ("GET", r"/api/mailbox/messages/([\w-]+)/thread", "message_thread", True),
    ("GET", r"/api/mailbox/messages/([\w-]+)/attachments/([\w-]+)", "attachment_get", True),
    ("POST", r"/api/mailbox/messages/([\w-]+)/(read|unread|star|spam|not-spam|permanent|move)",
     "message_action", True),
    ("POST", r"/api/mailbox/trash/empty", "trash_empty", True),
    ("POST", r"/api/mailbox/bulk", "bulk", True),
    ("POST", r"/api/mailbox/drafts", "draft_save", True),
    ("DELETE", r"/api/mailbox/drafts", "draft_delete", True),
    ("GET", r"/api/mailbox/suggest", "suggest", True),
    ("POST", r"/api/mailbox/send", "send", True),
]]


class MailStore:
    def __init__(self, captcha, seed_mail=False, emit=print):
        self.captcha, self.seed_mail, self.emit = captcha, seed_mail, emit
        self.lock = threading.RLock()
        self.reset()

    # ---- state ----------------------------------------------------------------------------
    def reset(self):
        with self.lock:
            self.seq = 0
            self.users = {}  # email -> account
            self.folders = {}  # id -> {id, owner, name, type}
            self.msgs = {}  # id -> one mailbox's copy of a message
            self.avatars = {}  # file name -> (content type, bytes)
            self.sessions, self.otps, self.codes, self.failures = {}, {}, {}, {}
            self.add_user("demo@" + DOMAIN, "demo-pass-123", "Demo User", "demo.owner@personal.example")
            self.add_user("friend@" + DOMAIN, "friend-pass-123", "Frank Friend", "")
            if self.seed_mail:
                seed(self)

    def next_id(self, prefix):
        self.seq += 1
        return f"{prefix}{self.seq:06d}"

    def add_user(self, email, password, name, personal):
        salt = secrets.token_hex(8)
        user = {"id": f"u{len(self.users) + 1}", "email": email, "salt": salt,
                "password": hash_password(password, salt), "display_name": name,
                "personal_email": personal, "avatar_url": ""}
        self.users[email] = user
        for t in SYSTEM:
            self.add_folder(user, t.capitalize(), t)
        return user

    def add_folder(self, user, name, ftype):
        fid = hashlib.sha1(f"{user['id']}/{name}".encode()).hexdigest()[:12]
        self.folders[fid] = {"id": fid, "owner": user["email"], "name": name, "type": ftype}
        return fid

    def folder(self, user, ftype):
        return next(f for f in self.folders.values() if f["owner"] == user["email"] and f["type"] == ftype)

    def add_message(self, owner, folder_type, sender, subject, body, ts, to=(), cc=(), bcc=(),
                    flags=0, is_html=False, attachments=(), header=None, in_reply_to="", references="",
                    folder_id=None):
        u = self.users[owner]
        sender_user = self.users.get(address_of(sender))
        mid = self.next_id("m")
        m = {"id": mid, "owner": owner,
             "folder_id": folder_id or self.folder(u, folder_type)["id"],
             "sender": address_of(sender), "sender_name": sender_user["display_name"] if sender_user
             else (sender.split("<")[0].strip().strip('"') if "<" in sender else ""),
             "to": list(to), "cc": list(cc), "bcc": list(bcc), "subject": subject, "body": body,
             "is_html": bool(is_html), "timestamp": int(ts), "flags": flags,
             "message_id_header": header or f"<{mid}.{secrets.token_hex(4)}@{DOMAIN}>",
             "in_reply_to": in_reply_to, "references": references, "attachments": []}
        for i, a in enumerate(attachments):
            m["attachments"].append({"id": f"a{i + 1}", "filename": a["filename"], "mime_type": a["mime"],
                                     "data": a["data"]})
        self.msgs[m["id"]] = m
        return m

    def deliver(self, sender_email, to, cc, bcc, subject, body, attachments=(), in_reply_to="", ts=None,
                is_html=False):
        """Puts a copy in each local recipient's inbox and one in the sender's sent folder."""
        ts = ts or time.time()
        header = f"<{secrets.token_hex(8)}.{int(ts)}@{DOMAIN}>"
        references = in_reply_to
        parent = next((p for p in self.msgs.values() if in_reply_to and p["message_id_header"] == in_reply_to), None)
        if parent:
            references = " ".join(x for x in [parent["references"] or parent["in_reply_to"], in_reply_to] if x)
        delivered, failed, seen = [], [], set()
        for r in list(to) + list(cc) + list(bcc):
            addr = address_of(r)
            if addr in seen:
                continue
            seen.add(addr)
            if not ADDRESS.match(addr):
                failed.append({"recipient": r, "reason": "Invalid address"})
            elif addr not in self.users:
                reason = "No such mailbox" if addr.endswith("@" + DOMAIN) else "External delivery is not available"
                failed.append({"recipient": addr, "reason": reason})
            else:
                delivered.append(addr)
        common = dict(subject=subject, body=body, ts=ts, to=to, cc=cc, is_html=is_html, attachments=attachments,
                      header=header, in_reply_to=in_reply_to, references=references)
        if delivered and sender_email in self.users:
            self.add_message(sender_email, "sent", sender_email, flags=READ, bcc=bcc, **common)
        for addr in delivered:
            self.add_message(addr, "inbox", sender_email, **common)
        return delivered, failed

    # ---- requests -------------------------------------------------------------------------
    def dispatch(self, method, path, query, headers, raw):
        for m, rx, name, auth in ROUTES:
            match = rx.match(path)
            if match and m == method:
                break
        else:
            raise HttpError(404, "Not found")
        req = Request({k: v[0] for k, v in parse_qs(query).items()}, headers, raw)
        with self.lock:
            user = self.session_user(headers) if auth else None
            out = getattr(self, name)(req, user, *match.groups())
        return out if isinstance(out, (tuple, Raw)) else (200, out)

    def session_user(self, headers):
        auth = headers.get("Authorization") or ""
        email = self.sessions.get(auth[7:]) if auth.startswith("Bearer ") else None
        if email not in self.users:
            raise HttpError(401, "Sign in required")
        return self.users[email]

    def open_session(self, user):
        token = secrets.token_urlsafe(32)
        self.sessions[token] = user["email"]
        return {"token": token, "refresh_token": secrets.token_urlsafe(32), "user_id": user["id"],
                "email": user["email"]}

    def new_code(self, email):
        code = f"{secrets.randbelow(10 ** 6):06d}"
        self.emit(f"CODE {email} {code}")
        return code

    def need_captcha(self, body):
        if not self.captcha.token_valid(body.get("captcha_token")):
            raise HttpError(400, "Captcha missing, expired or already used")

    def account_json(self, u):
        return {k: u[k] for k in ("email", "display_name", "personal_email", "avatar_url")} | {"user_id": u["id"]}

    def reset_state(self, req, user):
        self.reset()
        return {"ok": True}

    def avatar_file(self, req, user, name):
        if name not in self.avatars:
            raise HttpError(404, "No such avatar")
        return Raw(self.avatars[name][1], self.avatars[name][0])

    # ---- accounts ---------------------------------------------------------------------------
    def login(self, req, _):
        body = req.json()
        self.need_captcha(body)
        email = str(body.get("email", "")).strip().lower()
        now = time.time()
        tries = self.failures[email] = [t for t in self.failures.get(email, []) if now - t < 300]
        if len(tries) >= 5:
            raise HttpError(429, "Too many login attempts. Try again in 5 minutes.")
        u = self.users.get(email)
        if not u or hash_password(str(body.get("password", "")), u["salt"]) != u["password"]:
            tries.append(now)
            raise HttpError(401, "Invalid email or password")
        # The token is used up by a login that passes; a refused try leaves it for the next one.
        self.captcha.consume(body.get("captcha_token"))
        self.failures.pop(email, None)
        delivery = u["personal_email"] or u["email"]
        otp_id = secrets.token_urlsafe(16)
        self.otps[otp_id] = {"email": email, "code": self.new_code(delivery), "expires": now + 600, "tries": 0}
        return {"otp_required": True, "otp_id": otp_id, "email": email, "delivery_email": delivery}

    def otp_verify(self, req, _):
        body = req.json()
        oid = str(body.get("otp_id", ""))
        otp = self.otps.get(oid)
        if not otp or otp["expires"] < time.time():
            self.otps.pop(oid, None)
            raise HttpError(400, "The code has expired. Sign in again.")
        if str(body.get("code", "")).strip() != otp["code"]:
            otp["tries"] += 1
            if otp["tries"] >= 5:  # a guessed code needs a new sign-in
                del self.otps[oid]
            raise HttpError(401, "Wrong code")
        del self.otps[oid]
        return self.open_session(self.users[otp["email"]])

    def send_code(self, req, _):
        body = req.json()
        # The same captcha token goes on to auth/register, which uses it up.
        self.need_captcha(body)
        email = str(body.get("email", "")).strip().lower()
        if not ADDRESS.match(email):
            raise HttpError(400, "Enter a valid email")
        self.codes[email] = {"code": self.new_code(email), "expires": time.time() + 600}
        return {"ok": True}

    def register(self, req, _):
        body = req.json()
        self.need_captcha(body)
        if body.get("agree_tos") is not True:
            raise HttpError(400, "You must agree to the Terms of Service")
        if body.get("agree_privacy") is not True:
            raise HttpError(400, "You must agree to the Privacy Policy")
        email = str(body.get("email", "")).strip().lower()
        password = str(body.get("password", ""))
        personal = str(body.get("personal_email", "")).strip().lower()
        if not ADDRESS.match(email) or not email.endswith("@" + DOMAIN):
            raise HttpError(400, f"Choose an address ending in @{DOMAIN}")
        if len(password) < 8 or not re.search(r"[A-Za-z]", password) or not re.search(r"\d", password):
            raise HttpError(400, "Password must be at least 8 characters with a letter and a number")
        if email in self.users:
            raise HttpError(409, "That address is already taken")
        code = self.codes.get(personal)
        if not code or code["expires"] < time.time():
            raise HttpError(400, "Request a verification code first")
        if str(body.get("verification_code", "")).strip() != code["code"]:
            code["tries"] = code.get("tries", 0) + 1
            if code["tries"] >= 5:  # guessed too often: a new code is needed
                del self.codes[personal]
            raise HttpError(400, "Invalid verification code")
        del self.codes[personal]
        self.captcha.consume(body.get("captcha_token"))
        name = str(body.get("display_name", "")).strip() or email.split("@")[0]
        return 201, self.open_session(self.add_user(email, password, name, personal))

    def account_get(self, req, u):
        return self.account_json(u)

    def account_update(self, req, u):
        body = req.json()
        if "display_name" in body:
            name = str(body["display_name"]).strip()
            if not name:
                raise HttpError(400, "Display name can't be empty")
            u["display_name"] = name
        if "personal_email" in body:
            personal = str(body["personal_email"]).strip().lower()
            if personal and not ADDRESS.match(personal):
                raise HttpError(400, "Enter a valid personal email")
            u["personal_email"] = personal
        return self.account_json(u)

    def account_password(self, req, u):
        body = req.json()
        if hash_password(str(body.get("current_password", "")), u["salt"]) != u["password"]:
            raise HttpError(403, "Current password is incorrect")
        new = str(body.get("new_password", ""))
        if len(new) < 8:
            raise HttpError(400, "New password must be at least 8 characters")
        u["password"] = hash_password(new, u["salt"])
        return {"ok": True}

    def account_avatar(self, req, u):
        part = multipart_file(req.headers.get("Content-Type"), req.raw, "file")
        if part is None or not part[0]:
            raise HttpError(400, "Send the image as the multipart field \"file\"")
        data = part[0]
        kinds = {b"\xff\xd8\xff": ("image/jpeg", "jpg"), b"\x89PNG": ("image/png", "png")}
        kind = next((v for k, v in kinds.items() if data.startswith(k)), None)
        if kind is None:
            raise HttpError(400, "The file is not a JPEG or PNG image")
        if len(data) > 5 * 1024 * 1024:
            raise HttpError(413, "Images up to 5 MB")
        name = f"{u['id']}.{kind[1]}"
        self.avatars[name] = (kind[0], data)
        u["avatar_url"] = f"/avatars/{name}?v={hashlib.sha1(data).hexdigest()[:8]}"
        return self.account_json(u)

    # ---- mailbox ----------------------------------------------------------------------------
    def own(self, u, mid):
        m = self.msgs.get(mid)
        if not m or m["owner"] != u["email"]:
            raise HttpError(404, "No such message")
        return m

    def in_folder(self, u, ftype):
        return [m for m in self.msgs.values() if m["owner"] == u["email"] and
                m["folder_id"] == self.folder(u, ftype)["id"]]

    def members(self, u, f):
        """Messages of folder f; "starred" is every starred message outside spam and trash."""
        mine = [m for m in self.msgs.values() if m["owner"] == u["email"]]
        if f["type"] == "starred":
            away = {self.folder(u, "spam")["id"], self.folder(u, "trash")["id"]}
            return [m for m in mine if m["flags"] & STARRED and m["folder_id"] not in away]
        return [m for m in mine if m["folder_id"] == f["id"]]

    def folders_list(self, req, u):
        mine = [f for f in self.folders.values() if f["owner"] == u["email"]]
        mine.sort(key=lambda f: (SYSTEM.index(f["type"]) if f["type"] in SYSTEM else 99, f["name"].lower()))
        return [{"id": f["id"], "name": f["name"], "type": f["type"],
                 "unread_count": sum(1 for m in self.members(u, f) if not m["flags"] & READ)} for f in mine]

    def summary(self, m):
        return {"id": m["id"], "sender": m["sender"], "sender_name": m["sender_name"], "subject": m["subject"],
                "preview": preview_of(m["body"], m["is_html"]), "flags": m["flags"], "is_html": int(m["is_html"]),
                "timestamp": m["timestamp"], "has_attachments": int(bool(m["attachments"])),
                "is_encrypted": 0, "is_e2e": 0, "message_id_header": m["message_id_header"],
                "in_reply_to_header": m["in_reply_to"], "references_header": m["references"],
                "folder_id": m["folder_id"]}

    def messages_list(self, req, u):
        q = req.query
        if q.get("folder_id"):
            f = self.folders.get(q["folder_id"])
            if not f or f["owner"] != u["email"]:
                raise HttpError(404, "No such folder")
        else:
            if q.get("folder", "inbox") not in SYSTEM:
                raise HttpError(404, "No such folder")
            f = self.folder(u, q.get("folder", "inbox"))
        items = self.members(u, f)
        words = q.get("q", "").lower().split()
        if words:
            def text(m):
                return " ".join([m["sender"], m["sender_name"], m["subject"],
                                 preview_of(m["body"], m["is_html"])]).lower()
            items = [m for m in items if all(w in text(m) for w in words)]
        try:
            limit = min(max(int(q.get("limit", 50)), 1), 100)
            before = int(q["before"]) if q.get("before") else None
        except ValueError:
            raise HttpError(400, "limit and before must be numbers")
        items.sort(key=lambda m: (m["timestamp"], m["id"]), reverse=True)
        if before is not None:
            key = (before, q["before_id"]) if q.get("before_id") else None
            items = [m for m in items if ((m["timestamp"], m["id"]) < key if key else m["timestamp"] < before)]
        page, has_more = items[:limit], len(items) > limit
        cursor = {"before": page[-1]["timestamp"], "before_id": page[-1]["id"]} if has_more else None
        return {"messages": [self.summary(m) for m in page], "has_more": has_more, "next_cursor": cursor}

    def message_get(self, req, u, mid):
        m = self.own(u, mid)
        sender = self.users.get(m["sender"])
        folder = self.folders[m["folder_id"]]
        return self.summary(m) | {
            "body": m["body"], "recipients_to": m["to"], "recipients_cc": m["cc"],
            "recipients_bcc": m["bcc"] if m["sender"] == u["email"] else [],
            "sender_avatar_url": sender["avatar_url"] if sender else "", "message_id": m["message_id_header"],
            "spam_score": 90 if folder["type"] == "spam" else 0, "folder_type": folder["type"],
            "attachments": [{"id": a["id"], "filename": a["filename"], "size": len(a["data"]),
                             "mime_type": a["mime_type"]} for a in m["attachments"]]}

    def message_thread(self, req, u, mid):
        """Every message of the user linked to this one through Message-ID / In-Reply-To / References."""
        def ids(m):
            return {m["message_id_header"], m["in_reply_to"], *m["references"].split()} - {""}
        mine = [m for m in self.msgs.values() if m["owner"] == u["email"]]
        thread, keys, grew = {mid: self.own(u, mid)}, ids(self.own(u, mid)), True
        while grew:
            grew = False
            for m in mine:
                if m["id"] not in thread and ids(m) & keys:
                    thread[m["id"]], grew = m, True
                    keys |= ids(m)
        items = sorted(thread.values(), key=lambda m: (m["timestamp"], m["id"]))
        return {"messages": [self.summary(m) for m in items]}

    def attachment_get(self, req, u, mid, aid):
        a = next((a for a in self.own(u, mid)["attachments"] if a["id"] == aid), None)
        if a is None:
            raise HttpError(404, "No such attachment")
        return Raw(a["data"], a["mime_type"], a["filename"])

    def apply(self, u, m, action, target=None):
        if action == "read":
            m["flags"] |= READ
        elif action == "unread":
            m["flags"] &= ~READ
        elif action in ("star", "toggle-star"):
            m["flags"] = m["flags"] ^ STARRED if action == "toggle-star" else m["flags"] | STARRED
        elif action == "unstar":
            m["flags"] &= ~STARRED
        elif action in ("archive", "spam", "not-spam"):
            m["folder_id"] = self.folder(u, {"not-spam": "inbox"}.get(action, action))["id"]
        elif action == "delete":
            if m["folder_id"] == self.folder(u, "trash")["id"]:
                del self.msgs[m["id"]]
            else:
                m["folder_id"] = self.folder(u, "trash")["id"]
        elif action == "permanent":
            del self.msgs[m["id"]]
        elif action == "move":
            f = self.folders.get(target or "")
            if not f or f["owner"] != u["email"] or f["type"] == "starred":
                raise HttpError(400, "Choose a folder to move to")
            m["folder_id"] = f["id"]
        else:
            raise HttpError(400, f"Unknown action {action}")

    def message_action(self, req, u, mid, action):
        m = self.own(u, mid)
        target = req.json().get("target_folder_id") if action == "move" else None
        self.apply(u, m, "toggle-star" if action == "star" else action, target)
        return {"ok": True, "flags": m["flags"], "folder_id": m.get("folder_id")}

    def message_delete(self, req, u, mid):
        self.apply(u, self.own(u, mid), "delete")
        return {"ok": True}

    def trash_empty(self, req, u):
        gone = self.in_folder(u, "trash")
        for m in gone:
            del self.msgs[m["id"]]
        return {"ok": True, "deleted": len(gone)}

    def bulk(self, req, u):
        body = req.json()
        ids, action = body.get("ids"), str(body.get("action", ""))
        if not isinstance(ids, list) or not ids:
            raise HttpError(400, "ids must be a non-empty list")
        found = [self.msgs[i] for i in map(str, ids) if i in self.msgs and self.msgs[i]["owner"] == u["email"]]
        if not found:
            raise HttpError(404, "No such messages")
        for m in found:
            self.apply(u, m, action, body.get("target_folder_id"))
        return {"ok": True, "updated": len(found)}

    def draft_save(self, req, u):
        body = req.json()
        fields = {k: [str(x) for x in body.get(k) or []] for k in ("to", "cc", "bcc")}
        subject, text = str(body.get("subject", "")), str(body.get("body", ""))
        old = self.msgs.get(str(body.get("draft_id") or ""))
        drafts = self.folder(u, "drafts")["id"]
        if old and old["owner"] == u["email"] and old["folder_id"] == drafts:
            old.update(fields, subject=subject, body=text, timestamp=int(time.time()))
            return {"id": old["id"]}
        m = self.add_message(u["email"], "drafts", u["email"], subject, text, time.time(), flags=READ,
                             is_html=body.get("is_html") is True, **fields)
        return 201, {"id": m["id"]}

    def draft_delete(self, req, u):
        m = self.own(u, str(req.json().get("draft_id", "")))
        if m["folder_id"] != self.folder(u, "drafts")["id"]:
            raise HttpError(404, "No such draft")
        del self.msgs[m["id"]]
        return {"ok": True}

    def suggest(self, req, u):
        q = req.query.get("q", "").strip().lower()
        known = {}  # address -> name
        for m in self.msgs.values():
            if m["owner"] == u["email"]:
                for a in [m["sender"]] + m["to"] + m["cc"] + m["bcc"]:
                    known.setdefault(address_of(a), "")
                known[m["sender"]] = m["sender_name"] or known[m["sender"]]
        for acc in self.users.values():
            known[acc["email"]] = acc["display_name"]
        out = []
        for addr, name in sorted(known.items()):
            hit = q in addr.split("@")[0] or q in name.lower() or ("@" in q and addr.startswith(q))
            if q and addr != u["email"] and ADDRESS.match(addr) and hit:
                acc = self.users.get(addr)
                out.append({"email": addr, "name": name, "avatar_url": acc["avatar_url"] if acc else ""})
        return {"suggestions": out[:8]}

    def send(self, req, u):
        body = req.json()
        lists = {k: [str(x) for x in body.get(k) or []] for k in ("to", "cc", "bcc")}
        if not any(lists.values()):
            raise HttpError(400, "Add at least one recipient")
        atts = []
        for a in body.get("attachments") or []:
            try:
                data = base64.b64decode(a.get("data", ""), validate=True)
            except (ValueError, AttributeError):
                raise HttpError(400, "Attachment data must be base64")
            atts.append({"filename": str(a.get("filename") or "attachment"), "data": data,
                         "mime": str(a.get("mime") or "application/octet-stream")})
        if sum(len(a["data"]) for a in atts) > MAX_SEND_BYTES:
            raise HttpError(413, "Attachments are limited to 25 MB in all")
        delivered, failed = self.deliver(u["email"], lists["to"], lists["cc"], lists["bcc"],
                                         str(body.get("subject", "")), str(body.get("body", "")), atts,
                                         str(body.get("in_reply_to") or ""), is_html=body.get("is_html") is True)
        status = "failed" if not delivered else "partial" if failed else "sent"
        return {"status": status, "delivered": delivered, "failed": failed}


def seed(store):
    """Demo mail: more than one page of inbox, a thread, an attachment, an HTML mail, every folder."""
    demo, friend = "demo@" + DOMAIN, "friend@" + DOMAIN
    now = int(time.time())
    du = store.users[demo]
    store.avatars["u2.png"] = ("image/png", png(64, (255, 122, 77), (109, 40, 217)))
    store.users[friend]["avatar_url"] = "/avatars/u2.png"
    senders = ["Ada Lovelace <ada@analytical.example>", "Grace Hopper <grace@compilers.example>",
               "Build Bot <builds@ci.example>", "Lin Ops <ops@infra.example>", "Mara Quinn <mara@studio.example>"]
    topics = ["Build report", "Weekly sync notes", "Invoice", "Reading list", "Release checklist",
              "Coffee on Friday?", "Maintenance window", "Design review"]
    for i in range(58):  # filler inbox mail, oldest first: hour offsets 175 .. 4
        sender = senders[i % len(senders)]
        name = sender.split(" <")[0]
        n = 58 - i
        store.add_message(demo, "inbox", sender, f"{topics[i % len(topics)]} #{n}",
                          f"Hi Demo,\n\nThis is note number {n} about {topics[i % len(topics)].lower()}."
                          f"\n\nBest,\n{name}", now - (4 + 3 * (57 - i)) * 3600, to=[demo],
                          flags=(0 if n % 3 == 0 else READ) | (STARRED if n % 7 == 0 else 0))
    store.deliver(friend, [demo], [], [], "Weekend hike plans",
                         "Hey! Shall we hike up Mount Example on Saturday? Start at 8?", ts=now - 30 * 3600)
    first = next(m for m in store.msgs.values() if m["subject"] == "Weekend hike plans")["message_id_header"]
    store.deliver(demo, [friend], [], [], "Re: Weekend hike plans",
                  "Sounds great. 8 works, I'll bring snacks.", in_reply_to=first, ts=now - 29 * 3600)
    second = [m for m in store.msgs.values() if m["subject"] == "Re: Weekend hike plans"][-1]["message_id_header"]
    store.deliver(friend, [demo], [], [], "Re: Weekend hike plans",
                  "Perfect, see you at the trailhead. Weather looks clear.", in_reply_to=second, ts=now - 2 * 3600)
    packing = b"Packing list\n- tent\n- stove\n- water filter\n- rain jacket\n"
    store.deliver(friend, [demo], [], [], "Packing list for the hike", "List attached, add anything I forgot.",
                  [{"filename": "packing-list.txt", "mime": "text/plain", "data": packing}], ts=now - 1 * 3600)
    store.add_message(demo, "inbox", "Nova Weekly <digest@nova-weekly.example>", "Nova Weekly: five things this week",
                      "<html><body><h1>Nova Weekly</h1><p>Five things <b>worth reading</b> this week:</p>"
                      "<ul><li>Pineapple budget review</li><li>Release notes</li></ul>"
                      "<p><a href=\"https://nova-weekly.example/unsubscribe\">Unsubscribe</a></p></body></html>",
                      now - 600, to=[demo], is_html=True)
    store.add_message(demo, "inbox", senders[0], "Budget review: pineapple project",
                      "The pineapple project numbers are in. Can you look before Thursday?", now - 300,
                      to=[demo], flags=STARRED)
    # Two filler messages share a timestamp across the first page boundary (before_id breaks the tie).
    inbox = sorted(store.in_folder(du, "inbox"), key=lambda m: (m["timestamp"], m["id"]), reverse=True)
    inbox[50]["timestamp"] = inbox[49]["timestamp"]
    store.deliver(demo, [friend], [], [], "Lunch tomorrow?", "Noodles at noon?", ts=now - 50 * 3600)
    store.add_message(demo, "sent", demo, "Quarterly report", "Report attached next time.", now - 80 * 3600,
                      to=["boss@corp.example"], flags=READ)
    store.add_message(demo, "drafts", demo, "Notes for Monday", "Agenda: 1. hike photos 2. budget", now - 5 * 3600,
                      to=[friend], flags=READ)
    for k, (who, subj) in enumerate([(senders[1], "Conference tickets"), (senders[3], "Old on-call rota"),
                                     (senders[4], "Moodboard v1")]):
        store.add_message(demo, "archive", who, subj, f"Archived note: {subj.lower()}.", now - (200 + k) * 3600,
                          to=[demo], flags=READ)
    for k, subj in enumerate(["You won a prize!!!", "Cheap watches, best price"]):
        store.add_message(demo, "spam", "Winner Desk <promo@lottery.example>", subj, "Click here to claim now.",
                          now - (20 + k) * 3600, to=[demo])
    for k, subj in enumerate(["Expired coupon", "Old newsletter"]):
        store.add_message(demo, "trash", "Shop <news@shop.example>", subj, f"{subj}: nothing to see.",
                          now - (40 + k) * 3600, to=[demo], flags=READ if k else 0)
    projects, receipts = store.add_folder(du, "Projects", "custom"), store.add_folder(du, "Receipts", "custom")
    for k, subj in enumerate(["Project Atlas kickoff", "Project Atlas timeline"]):
        store.add_message(demo, None, senders[4], subj, f"{subj}: see the shared doc.", now - (60 + k) * 3600,
                          to=[demo], folder_id=projects, flags=READ if k else 0)
    for k, subj in enumerate(["Receipt: coffee beans", "Receipt: train ticket"]):
        store.add_message(demo, None, "Shop <orders@shop.example>", subj, f"{subj}. Total 12.00", now - (70 + k) * 3600,
                          to=[demo], folder_id=receipts, flags=READ)
    store.add_message(friend, "inbox", senders[1], "Welcome back, Frank", "Good to see you again.", now - 90 * 3600,
                      to=[friend])


class ApiHandler(BaseHTTPRequestHandler):
    store: MailStore = None

    def log_message(self, *args):
        pass

    def handle_any(self, method):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            result = self.store.dispatch(method, url.path, url.query, self.headers, raw)
        except HttpError as e:
            result = (e.status, {"error": e.message})
        except Exception as e:  # a stand-in bug should show, not hang the client
            result = (500, {"error": f"{type(e).__name__}: {e}"})
        if isinstance(result, Raw):
            status, data, ctype = 200, result.data, result.ctype
        else:
            status, data, ctype = result[0], json.dumps(result[1]).encode(), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if isinstance(result, Raw) and result.filename:
            self.send_header("Content-Disposition", f'attachment; filename="{result.filename}"')
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")
