#!/usr/bin/env python3
# speech_server.py - a small stand-in for the app's backend server.
#
# The real backend (https://prod.example/api/app/) can't be reached here, so this
# server answers the app's POST calls to <base>/api/app/<Action> locally:
#   GetSoundWithText, GetSoundForMessages, GetSoundNew - speech synthesised with
#     espeak-ng (WAV) and converted to MP3 with lame, sent back as bare base64
#     (GetSoundNew without text speaks the "interaction" prompt);
#   any other action (SaveUser, ...) - printed to stdout, kept in memory, and
#     answered with a JSON string: a new install id for SaveUser, "ok" otherwise.
# Plain Python 3 standard library; needs the espeak-ng and lame programs.
#
# Usage: python3 speech_server.py [--host 127.0.0.1] [--port 8765]

import argparse
import base64
import json
import os
import re
import subprocess
import sys
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = "/api/app/"

# Texts of the prompt types the app asks for by "type".
PROMPTS = {
    "welcome": "Welcome. I will read your new messages to you.",
    "no_result": "You have no new messages.",
    "read_notification_permission":
        "Please allow notification access for this app, so that it can read your messages.",
    "app_not_installed": "The messaging app is not installed on this phone.",
    "interaction": "I am here. New messages will be read as they arrive.",
}

RECEIVED = []  # (action, body) of the calls other than the sound ones
RECEIVED_LOCK = threading.Lock()


def list_voices():
    """Voice and language names espeak-ng knows, e.g. "en-us", "he", and aliases like "en"."""
    out = subprocess.run(["espeak-ng", "--voices"], capture_output=True, text=True, check=True).stdout
    names = set()
    for line in out.splitlines()[1:]:
        fields = line.split()
        if len(fields) > 1:
            names.add(fields[1].lower())
        names.update(n.lower() for n in re.findall(r"\(([\w-]+) \d+\)", line))
    return names


VOICES = set()


def voice_for(language):
    """"en-US" -> "en-us", "ru-RU" -> "ru", "iw" -> "he"; "en" when espeak-ng lacks the language."""
    code = (language or "").strip().lower().replace("_", "-")
    base = code.split("-")[0]
    if base == "iw":
        base = "he"
    for name in (code, base):
        if name in VOICES:
            return name
    return "en"


def synthesize(text, language):
    """Speaks text (UTF-8) and returns the MP3 audio as bare base64. Raises on failure."""
    with tempfile.TemporaryDirectory(prefix="speech_") as tmp:
        txt, wav, mp3 = (os.path.join(tmp, n) for n in ("in.txt", "out.wav", "out.mp3"))
        with open(txt, "w", encoding="utf-8") as f:
            f.write(text)
        subprocess.run(["espeak-ng", "-b", "1", "-v", voice_for(language), "-w", wav, "-f", txt],
                       check=True, capture_output=True, timeout=60)
        subprocess.run(["lame", "--quiet", wav, mp3], check=True, capture_output=True, timeout=60)
        with open(mp3, "rb") as f:
            return base64.b64encode(f.read()).decode("ascii")


def texts_of(body):
    """The non-null parameters of a Prompts body, as strings (ValueError if not a list)."""
    params = body.get("parameters") or []
    if not isinstance(params, list):
        raise ValueError("parameters is not a list")
    return [str(p) for p in params if p is not None]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)

    def reply(self, status, value):
        data = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if not self.path.startswith(PREFIX) or len(self.path) == len(PREFIX):
            return self.reply(404, "not found")
        action = self.path[len(PREFIX):].split("?")[0]
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            body = json.loads(raw.decode("utf-8"))
        except ValueError:
            return self.reply(400, "malformed JSON")

        if action not in ("GetSoundWithText", "GetSoundForMessages", "GetSoundNew"):
            print("ACTION %s %s" % (action, json.dumps(body, ensure_ascii=False)), flush=True)
            with RECEIVED_LOCK:
                RECEIVED.append((action, body))
            return self.reply(200, str(uuid.uuid4()) if action == "SaveUser" else "ok")

        try:
            params = texts_of(body)  # AttributeError if body is not an object
        except (AttributeError, ValueError):
            return self.reply(400, "expected a Prompts object")
        prompt_type = body.get("type")
        if action == "GetSoundWithText" and prompt_type:
            text = PROMPTS.get(prompt_type, str(prompt_type).replace("_", " "))
        elif action == "GetSoundForMessages":
            text = ". ".join(params)
        else:
            text = params[0] if params else ""
        if action == "GetSoundNew" and not text.strip():
            text = PROMPTS["interaction"]
        if not text.strip():
            return self.reply(400, "nothing to speak")

        try:
            audio = synthesize(text, body.get("language") or body.get("languageCode"))
        except (OSError, subprocess.SubprocessError) as e:
            print("synthesis failed: %r" % e, flush=True)
            return self.reply(500, "synthesis failed")

        if action == "GetSoundWithText":
            self.reply(200, {"text": params[0] if params else None, "recordData": audio})
        else:
            self.reply(200, audio)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's backend (speech + call log).")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    VOICES.update(list_voices())
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("Listening on http://%s:%d%s" % (args.host, args.port, PREFIX), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
