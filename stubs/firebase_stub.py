#!/usr/bin/env python3
"""Firebase stand-in for Talbezo: a small local replacement of the Firebase services the program
calls (Auth sign-in, Firestore team documents, the backend's Cloud Functions, Storage downloads).
It is not Firebase: written from the program's own calls, standard library only.

Usage: python3 stubs/firebase_stub.py PORT STATE_FILE FILES_DIR

The program, with FIREBASE_EMULATOR_HOST=127.0.0.1:PORT, sends https://HOST/PATH?QUERY to
http://127.0.0.1:PORT/HOST/PATH?QUERY, so requests are routed on the original host (first path
segment). All state lives in STATE_FILE (JSON), read at each request and written after each change;
Storage objects are files under FILES_DIR.
"""
import datetime
import json
import mimetypes
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

STATE_FILE = None
FILES_DIR = None
LOCK = threading.Lock()


class ApiError(Exception):
    def __init__(self, code, message, status="INVALID_ARGUMENT"):
        super().__init__(message)
        self.code, self.message, self.status = code, message, status


def load_state():
    try:
        with open(STATE_FILE, encoding="utf-8") as f:
            state = json.load(f)
    except (FileNotFoundError, json.JSONDecodeError):
        state = {}
    for key in ("accounts", "idTokens", "refreshTokens", "teams", "syncedProjects", "appointments", "projects"):
        state.setdefault(key, {})
    return state


def save_state(state):
    tmp = STATE_FILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, indent=2, ensure_ascii=False)
    os.replace(tmp, STATE_FILE)


def issue_tokens(state, uid):
    id_token, refresh_token = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    state["idTokens"][id_token] = uid
    state["refreshTokens"][refresh_token] = uid
    return id_token, refresh_token


# --- Auth: identitytoolkit.googleapis.com and securetoken.googleapis.com ---

def auth_sign_up(state, body):
    email, password = check_credentials(body)
    if email in state["accounts"]:
        raise ApiError(400, "EMAIL_EXISTS")
    if len(password) < 6:
        raise ApiError(400, "WEAK_PASSWORD : Password should be at least 6 characters")
    uid = secrets.token_hex(14)
    state["accounts"][email] = {"uid": uid, "password": password}
    return sign_in_answer(state, uid, email)


def auth_sign_in(state, body):
    email, password = check_credentials(body)
    account = state["accounts"].get(email)
    if account is None:
        raise ApiError(400, "EMAIL_NOT_FOUND")
    if account["password"] != password:
        raise ApiError(400, "INVALID_PASSWORD")
    return sign_in_answer(state, account["uid"], email)


def check_credentials(body):
    email = str(body.get("email") or "").strip().lower()
    password = str(body.get("password") or "")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise ApiError(400, "INVALID_EMAIL")
    if not password:
        raise ApiError(400, "MISSING_PASSWORD")
    return email, password


def sign_in_answer(state, uid, email):
    id_token, refresh_token = issue_tokens(state, uid)
    return {"kind": "identitytoolkit#VerifyPasswordResponse", "localId": uid, "email": email,
            "idToken": id_token, "refreshToken": refresh_token, "expiresIn": "3600"}


def auth_refresh(state, form):
    refresh_token = (form.get("refresh_token") or [""])[0]
    uid = state["refreshTokens"].get(refresh_token)
    if (form.get("grant_type") or [""])[0] != "refresh_token" or uid is None:
        raise ApiError(400, "INVALID_REFRESH_TOKEN")
    id_token = secrets.token_urlsafe(24)
    state["idTokens"][id_token] = uid
    return {"id_token": id_token, "refresh_token": refresh_token, "user_id": uid,
            "expires_in": "3600", "token_type": "Bearer"}


# --- Firestore REST: teams collection ---

def team_document(project, doc_id, doc):
    return {"name": f"projects/{project}/databases/(default)/documents/teams/{doc_id}",
            "fields": doc["fields"], "createTime": doc["createTime"], "updateTime": doc["createTime"]}


def firestore(state, method, project, rest, query, body):
    if not rest or rest[0] != "teams" or len(rest) > 2:
        raise ApiError(404, "Not found", "NOT_FOUND")
    teams = state["teams"]
    if len(rest) == 2:
        if method != "GET":
            raise ApiError(405, "Method not allowed", "UNIMPLEMENTED")
        doc = teams.get(rest[1])
        if doc is None:
            raise ApiError(404, f'Document "projects/{project}/databases/(default)/documents/teams/{rest[1]}" not found.', "NOT_FOUND")
        return team_document(project, rest[1], doc)
    if method == "GET":
        docs = [team_document(project, i, d) for i, d in sorted(teams.items())]
        return {"documents": docs} if docs else {}
    doc_id = (query.get("documentId") or [secrets.token_hex(10)])[0]
    if doc_id in teams:
        raise ApiError(409, f"Document already exists: projects/{project}/databases/(default)/documents/teams/{doc_id}", "ALREADY_EXISTS")
    fields = body.get("fields") or {}
    teams[doc_id] = {"fields": fields, "createTime": now_iso()}
    return team_document(project, doc_id, teams[doc_id])


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


# --- Cloud Functions ---

def appointment_id(project_id, a):
    return f"{project_id}_{a.get('employeeUid') or a.get('teamEmail')}_{a.get('wohnungId')}_{a.get('dateMillis')}"


def fn_list_teams(state, uid, body):
    return {"result": [{"id": i, "email": d["fields"].get("email", {}).get("stringValue", ""),
                        "teamName": d["fields"].get("teamName", {}).get("stringValue", "")}
                       for i, d in sorted(state["teams"].items())]}


def fn_sync(state, uid, body):
    project = body.get("project") or {}
    project_id = str(project.get("talbezoProjectId") or "")
    if not project_id:
        raise ApiError(400, "project.talbezoProjectId is required")
    key = f"{uid}_{project_id}"
    synced = state["syncedProjects"].setdefault(key, {"owner": uid, "wohnungen": {}, "positionen": {}})
    synced.update({"talbezoProjectId": project_id, "sheetName": project.get("sheetName"),
                   "updatedAt": project.get("updatedAt")})
    synced.setdefault("createdAt", project.get("createdAt"))
    for w in body.get("wohnungen") or []:
        synced["wohnungen"][str(w.get("id"))] = w
    for p in body.get("positionen") or []:
        synced["positionen"][str(p.get("id"))] = p
    for a in body.get("appointments") or []:
        record = state["appointments"].setdefault(appointment_id(project_id, a), {})
        # Photo fields that the teams' app wrote to the record stay.
        record.update(a, owner=uid, talbezoProjectId=project_id)
    return {"success": True, "projectId": project_id}


def fn_delete_appointment(state, uid, body):
    appointment = str(body.get("appointmentId") or "")
    record = state["appointments"].get(appointment)
    if record is None or record.get("owner") != uid:
        return {"success": False, "appointmentId": appointment}
    del state["appointments"][appointment]
    return {"success": True, "appointmentId": appointment}


def fn_delete_project(state, uid, body):
    project_id = str(body.get("projectId") or "")
    if not project_id:
        raise ApiError(400, "projectId is required")
    state["syncedProjects"].pop(f"{uid}_{project_id}", None)
    state["projects"].get(uid, {}).pop(project_id, None)
    for key in [k for k, r in state["appointments"].items()
                if r.get("owner") == uid and r.get("talbezoProjectId") == project_id]:
        del state["appointments"][key]
    return {"success": True, "projectId": project_id}


def fn_save_project(state, uid, body):
    project_id = str(body.get("projectId") or "")
    if not project_id:
        raise ApiError(400, "projectId is required")
    state["projects"].setdefault(uid, {})[project_id] = body
    return {"success": True, "docId": f"{uid}_{project_id}"}


def fn_load_projects(state, uid, body):
    return {"projects": list(state["projects"].get(uid, {}).values())}


def fn_photos(state, uid, body):
    photos = {}
    for appointment in body.get("appointmentIds") or []:
        record = state["appointments"].get(appointment)
        if record is None or not any(k in record for k in ("urlsBefore", "urlsAfter", "urlsPdfs", "fenster")):
            continue
        photos[appointment] = {
            "urlsBefore": record.get("urlsBefore", []), "urlsAfter": record.get("urlsAfter", []),
            "urlsPdfs": record.get("urlsPdfs", []),
            "fenster": {pos: {"urlsBefore": f.get("urlsBefore", []), "urlsAfter": f.get("urlsAfter", [])}
                        for pos, f in (record.get("fenster") or {}).items()},
        }
    return {"photos": photos}


FUNCTIONS = {"listTeamsHttp": fn_list_teams, "syncTalbezoData": fn_sync,
             "deleteAppointmentData": fn_delete_appointment, "deleteProjectData": fn_delete_project,
             "saveTalbezoProject": fn_save_project, "loadTalbezoProjects": fn_load_projects,
             "getWohnungPhotosBatch": fn_photos}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def handle_request(self, method):
        url = urlsplit(self.path)
        segments = [unquote(s) for s in url.path.split("/") if s]
        query = parse_qs(url.query)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if not segments:
                raise ApiError(404, "Not found", "NOT_FOUND")
            host, rest = segments[0], segments[1:]
            if host == "firebasestorage.googleapis.com":
                return self.send_file(rest)
            with LOCK:
                state = load_state()
                answer = self.route(state, method, host, rest, query, raw)
                save_state(state)
            self.send_json(200, answer)
        except ApiError as e:
            self.send_json(e.code, {"error": {"code": e.code, "message": e.message, "status": e.status}})

    def route(self, state, method, host, rest, query, raw):
        if host == "identitytoolkit.googleapis.com" and method == "POST":
            require_key(query)
            body = parse_json(raw)
            if rest == ["v1", "accounts:signUp"]:
                return auth_sign_up(state, body)
            if rest == ["v1", "accounts:signInWithPassword"]:
                return auth_sign_in(state, body)
        if host == "securetoken.googleapis.com" and rest == ["v1", "token"] and method == "POST":
            require_key(query)
            return auth_refresh(state, parse_qs(raw.decode("utf-8")))
        if host == "firestore.googleapis.com" and rest[:2] == ["v1", "projects"] and len(rest) >= 6 \
                and rest[3:6] == ["databases", "(default)", "documents"]:
            self.uid(state)
            return firestore(state, method, rest[2], rest[6:], query, parse_json(raw))
        function = re.fullmatch(r"us-central1-(.+)\.cloudfunctions\.net", host)
        if function and len(rest) == 1 and rest[0] in FUNCTIONS and method == "POST":
            return FUNCTIONS[rest[0]](state, self.uid(state), parse_json(raw))
        raise ApiError(404, f"No such endpoint: {method} {host}/{'/'.join(rest)}", "NOT_FOUND")

    def uid(self, state):
        auth = self.headers.get("Authorization") or ""
        uid = state["idTokens"].get(auth[len("Bearer "):].strip()) if auth.startswith("Bearer ") else None
        if uid is None:
            raise ApiError(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
        return uid

    def send_file(self, rest):
        if len(rest) != 5 or rest[:2] != ["v0", "b"] or rest[3] != "o":
            raise ApiError(404, "Not found", "NOT_FOUND")
        root = os.path.realpath(FILES_DIR)
        path = os.path.realpath(os.path.join(root, rest[4]))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            raise ApiError(404, "Not Found.", "NOT_FOUND")
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, code, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def require_key(query):
    if not (query.get("key") or [""])[0]:
        raise ApiError(403, "The request is missing a valid API key.", "PERMISSION_DENIED")


def parse_json(raw):
    if not raw:
        return {}
    try:
        return json.loads(raw.decode("utf-8"))
    except ValueError:
        raise ApiError(400, "Invalid JSON payload received.")


def main():
    global STATE_FILE, FILES_DIR
    if len(sys.argv) != 4:
        sys.exit("usage: firebase_stub.py PORT STATE_FILE FILES_DIR")
    port, STATE_FILE, FILES_DIR = int(sys.argv[1]), os.path.abspath(sys.argv[2]), sys.argv[3]
    os.makedirs(FILES_DIR, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"Firebase stand-in on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
