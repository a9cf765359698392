# Starts the stand-ins written for this project in one process: the mail API (mail_stub.py, for
# ApiClient.API_BASE / API_ROOT) and the captcha service (captcha_stub.py, for ApiClient.CAPTCHA_BASE),
# both on 127.0.0.1. Prints API_ROOT=, API_BASE=, CAPTCHA_BASE= and READY; then one
# "CODE <email> <code>" line for each one-time code the mail API would send by mail.
#   python3 stubs/serve.py [--port-api N] [--port-captcha N] [--difficulty D] [--seed]
import argparse
import os
import sys
import threading
from http.server import ThreadingHTTPServer

sys.dont_write_bytecode = True  # keep stubs/ free of __pycache__
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from captcha_stub import CaptchaHandler, CaptchaService  # noqa: E402
from mail_stub import ApiHandler, MailStore  # noqa: E402

HOST = "127.0.0.1"
_out = threading.Lock()


def emit(line):
    with _out:
        print(line, flush=True)


def main():
    p = argparse.ArgumentParser(description="Mail API and captcha stand-ins")
    p.add_argument("--port-api", type=int, default=0, help="0 picks a free port")
    p.add_argument("--port-captcha", type=int, default=0, help="0 picks a free port")
    p.add_argument("--difficulty", type=int, default=8, help="leading zero bits per stage")
    p.add_argument("--stages", type=int, default=2)
    p.add_argument("--challenge-ttl", type=int, default=120, help="seconds a challenge stays valid")
    p.add_argument("--seed", action="store_true", help="fill the demo mailbox with sample mail")
    a = p.parse_args()

    CaptchaHandler.service = CaptchaService(a.difficulty, a.stages, a.challenge_ttl)
    ApiHandler.store = MailStore(CaptchaHandler.service, seed_mail=a.seed, emit=emit)
    servers = []
    for port, handler in ((a.port_api, ApiHandler), (a.port_captcha, CaptchaHandler)):
        server = ThreadingHTTPServer((HOST, port), handler)
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
        servers.append(server)
    api, captcha = (f"http://{HOST}:{s.server_address[1]}" for s in servers)
    emit(f"API_ROOT={api}")
    emit(f"API_BASE={api}/api")
    emit(f"CAPTCHA_BASE={captcha}")
    emit("READY")
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
