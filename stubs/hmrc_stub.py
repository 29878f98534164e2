#!/usr/bin/env python3
"""STAND-IN, not HMRC and not the vendor's server: a small local replacement, for runs and tests on
this machine, for HMRC's Making Tax Digital VAT API with its OAuth sign-in, and for the vendor's
update-check server. It serves only what the program calls, from state kept in memory (optionally
loaded from and saved to a JSON file).

    python3 stubs/hmrc_stub.py PORT [--state FILE] [--client-id ID] [--client-secret SECRET]
                                    [--server-token TOKEN]

The program reaches it through -Dhmrc.url=http://localhost:PORT and
-Dupdates.url=http://localhost:PORT/updateCheckServer/rest/v1/ .
"""
import argparse
import datetime
import html
import json
import re
import secrets
import threading
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

BOXES = ["vatDueSales", "vatDueAcquisitions", "totalVatDue", "vatReclaimedCurrPeriod", "netVatDue",
         "totalValueSalesExVAT", "totalValuePurchasesExVAT", "totalValueGoodsSuppliedExVAT",
         "totalAcquisitionsExVAT"]
FRAUD_HEADERS = ["Gov-Client-Connection-Method", "Gov-Client-Timezone", "Gov-Client-User-Agent",
                 "Gov-Client-Device-ID", "Gov-Client-Local-IPs", "Gov-Client-Local-IPs-Timestamp",
                 "Gov-Client-MAC-Addresses", "Gov-Client-Screens", "Gov-Client-Window-Size",
                 "Gov-Client-User-IDs", "Gov-Client-Multi-Factor", "Gov-Vendor-Version",
                 "Gov-Vendor-Product-Name", "Gov-Vendor-License-IDs"]
STATE_KEYS = {"codes": {}, "accessTokens": [], "refreshTokens": [], "returns": {}, "payments": {},
              "latest": {}, "downtimes": [],
              "bulletin": None}

lock = threading.Lock()
state = {}
config = {}


def save_state():
    if config["state"]:
        with open(config["state"], "w") as f:
            json.dump(state, f, indent=1)


def add_months(day, months):
    month = day.month - 1 + months
    year = day.year + month // 12
    month = month % 12 + 1
    days_in_month = [31, 29 if year % 4 == 0 and (year % 100 or year % 400 == 0) else 28, 31, 30, 31,
                     30, 31, 31, 30, 31, 30, 31][month - 1]
    return day.replace(year=year, month=month, day=min(day.day, days_in_month))


def period_key(start):
    """A period key names its start: the year's last two digits, the month as A to L, then 1."""
    return "%02d%s1" % (start.year % 100, chr(ord("A") + start.month - 1))


def period_of(key):
    """The start, end and due dates of a period key, or None if it is not one."""
    if not re.fullmatch(r"\d\d[A-L]1", key):
        return None
    start = datetime.date(2000 + int(key[:2]), ord(key[2]) - ord("A") + 1, 1)
    end = add_months(start, 3) - datetime.timedelta(days=1)
    return start, end, add_months(end, 1) + datetime.timedelta(days=7)


def version_tuple(version):
    return tuple(int(part) for part in re.findall(r"\d+", version))


def money(value):
    return Decimal(str(value)).quantize(Decimal("0.01"))


def check_return(body, returns):
    """HMRC's error body for a return that is not acceptable, or None."""
    errors = []
    key = body.get("periodKey", "")
    if period_of(key) is None:
        errors.append(("PERIOD_KEY_INVALID", "Invalid period key", "/periodKey"))
    for box in BOXES:
        if not isinstance(body.get(box), (int, float)):
            errors.append(("INVALID_MONETARY_AMOUNT", "Box is missing or not a number", "/" + box))
    if not errors:
        if money(body["totalVatDue"]) != money(body["vatDueSales"]) + money(body["vatDueAcquisitions"]):
            errors.append(("VAT_TOTAL_VALUE", "totalVatDue should be vatDueSales + vatDueAcquisitions",
                           "/totalVatDue"))
        if money(body["netVatDue"]) != abs(money(body["totalVatDue"]) - money(body["vatReclaimedCurrPeriod"])):
            errors.append(("VAT_NET_VALUE", "netVatDue should be |totalVatDue - vatReclaimedCurrPeriod|",
                           "/netVatDue"))
    if body.get("finalised") is not True:
        return 403, {"code": "NOT_FINALISED", "message": "User has not declared VAT return as final"}
    if errors:
        return 400, {"code": "INVALID_REQUEST", "message": "Invalid request",
                     "errors": [{"code": c, "message": m, "path": p} for c, m, p in errors]}
    if key in returns:
        return 403, {"code": "DUPLICATE_SUBMISSION",
                     "message": "The VAT return was already submitted for the given period."}
    return None


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, body, content_type="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def bearer(self):
        return self.headers.get("Authorization", "")[len("Bearer "):]

    def dates(self, query):
        return (datetime.date.fromisoformat(query["from"][0]), datetime.date.fromisoformat(query["to"][0]))

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        with lock:
            self.route_get(url.path, query)

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        with lock:
            if url.path == "/oauth/token":
                self.token(parse_qs(body))
            elif re.fullmatch(r"/organisations/vat/(\d+)/returns", url.path):
                if self.unauthorised():
                    return
                self.submit(url.path.split("/")[3], json.loads(body or "{}"))
            else:
                self.reply(404, {"code": "MATCHING_RESOURCE_NOT_FOUND", "message": "Not found"})
            save_state()

    def unauthorised(self):
        if self.bearer() in state["accessTokens"]:
            return False
        self.reply(401, {"code": "INVALID_CREDENTIALS", "message": "Invalid Authentication information provided"})
        return True

    def route_get(self, path, query):
        match = re.fullmatch(r".*/(updateCheck|hmrcDowntimes|bulletin)/([^/]+)", path)
        if match:
            return self.updates(match.group(1), match.group(2), query)
        if path == "/oauth/authorize":
            return self.authorize(query)
        if path == "/test/fraud-prevention-headers/validate":
            return self.validate_headers()
        match = re.fullmatch(r"/organisations/vat/(\d+)/(obligations|liabilities|payments|returns/(.+))", path)
        if not match:
            return self.reply(404, {"code": "MATCHING_RESOURCE_NOT_FOUND", "message": "Not found"})
        if self.unauthorised():
            return
        vrn, what = match.group(1), match.group(2)
        returns = state["returns"].get(vrn, {})
        if match.group(3):
            stored = returns.get(match.group(3))
            if stored is None:
                return self.reply(404, {"code": "NOT_FOUND", "message": "The remote endpoint has indicated that no data can be found"})
            return self.reply(200, {k: stored[k] for k in ["periodKey"] + BOXES})
        start, end = self.dates(query)
        if what == "obligations":
            self.reply(200, {"obligations": self.obligations(returns, start, end)})
        elif what == "liabilities":
            found = [l for l in self.liabilities(vrn, returns) if start <= datetime.date.fromisoformat(l["taxPeriod"]["from"]) <= end]
            self.found("liabilities", found)
        else:
            found = [p for p in state["payments"].get(vrn, []) if start <= datetime.date.fromisoformat(p["received"]) <= end]
            self.found("payments", found)

    def found(self, name, items):
        if items:
            self.reply(200, {name: items})
        else:
            self.reply(404, {"code": "MATCHING_RESOURCE_NOT_FOUND", "message": "The remote endpoint has indicated that no data can be found"})

    def obligations(self, returns, start, end):
        result = []
        period_start = start
        while period_start <= end:
            key = period_key(period_start)
            _, period_end, due = period_of(key)
            result.append({"start": period_start.isoformat(), "end": period_end.isoformat(),
                           "due": due.isoformat(), "status": "F" if key in returns else "O",
                           "periodKey": key})
            period_start = add_months(period_start, 3)
        return result

    def liabilities(self, vrn, returns):
        """Each return that owes VAT is a liability, outstanding less the payments received, oldest first."""
        paid = sum(money(p["amount"]) for p in state["payments"].get(vrn, []))
        result = []
        for key in sorted(returns, key=lambda k: period_of(k)[0]):
            stored = returns[key]
            owed = money(stored["totalVatDue"]) - money(stored["vatReclaimedCurrPeriod"])
            if owed <= 0:
                continue
            start, end, due = period_of(key)
            settled = min(owed, paid)
            paid -= settled
            result.append({"taxPeriod": {"from": start.isoformat(), "to": end.isoformat()},
                           "type": "VAT Return Debit Charge", "originalAmount": float(owed),
                           "outstandingAmount": float(owed - settled), "due": due.isoformat()})
        return result

    def submit(self, vrn, body):
        returns = state["returns"].setdefault(vrn, {})
        error = check_return(body, returns)
        if error:
            return self.reply(*error)
        owed = money(body["totalVatDue"]) - money(body["vatReclaimedCurrPeriod"])
        receipt = {"processingDate": datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="milliseconds"),
                   "formBundleNumber": "%012d" % secrets.randbelow(10 ** 12),
                   "paymentIndicator": "BANK" if owed > 0 else "DD"}
        if owed > 0:
            receipt["chargeRefNumber"] = "X" + secrets.token_hex(7).upper()
        returns[body["periodKey"]] = dict(body, **receipt)
        self.reply(201, receipt)

    def authorize(self, query):
        redirect = query.get("redirect_uri", [""])[0]
        client_id = query.get("client_id", [""])[0]
        scope = query.get("scope", [""])[0]
        state_param = query.get("state", [""])[0]
        if client_id != config["client_id"] or not redirect:
            return self.reply(400, "<html><body>Invalid client or redirect URI</body></html>", "text/html")
        code = secrets.token_hex(16)
        state["codes"][code] = {"clientId": client_id, "redirectUri": redirect, "scope": scope}
        save_state()

        def form(button, fields):
            inputs = "".join('<input type="hidden" name="%s" value="%s">' % (html.escape(k), html.escape(v))
                             for k, v in fields.items())
            return '<form method="get" action="%s">%s<button id="%s">%s</button></form>' % (
                html.escape(redirect), inputs, button.lower(), button)
        page = ("<html><body><h2>Stand-in sign-in</h2><p>Grant this application authority for: %s</p>%s%s</body></html>"
                % (html.escape(scope), form("Grant", {"code": code, "state": state_param}),
                   form("Deny", {"error": "access_denied", "state": state_param})))
        self.reply(200, page, "text/html")

    def token(self, form):
        field = lambda name: form.get(name, [""])[0]
        if field("client_id") != config["client_id"] or field("client_secret") != config["client_secret"]:
            return self.reply(401, {"error": "invalid_client", "error_description": "Unknown client or secret"})
        grant = field("grant_type")
        if grant == "authorization_code":
            issued = state["codes"].pop(field("code"), None)
            if issued is None or issued["redirectUri"] != field("redirect_uri"):
                return self.reply(400, {"error": "invalid_grant", "error_description": "Unknown or used code"})
            scope = issued["scope"]
        elif grant == "refresh_token" and field("refresh_token") in state["refreshTokens"]:
            state["refreshTokens"].remove(field("refresh_token"))
            scope = "read:vat write:vat"
        else:
            return self.reply(400, {"error": "invalid_grant", "error_description": "Unknown grant or refresh token"})
        access, refresh = secrets.token_hex(16), secrets.token_hex(16)
        state["accessTokens"].append(access)
        state["refreshTokens"].append(refresh)
        self.reply(200, {"access_token": access, "refresh_token": refresh, "token_type": "bearer",
                         "expires_in": 14400, "scope": scope})

    def validate_headers(self):
        if not config["server_token"] or self.bearer() != config["server_token"]:
            return self.reply(401, {"code": "INVALID_CREDENTIALS", "message": "Invalid Authentication information provided"})
        missing = [h.lower() for h in FRAUD_HEADERS if h not in self.headers]
        empty = [h.lower() for h in FRAUD_HEADERS if h in self.headers and not self.headers[h].strip()]
        errors = [{"code": code, "message": message, "headers": names} for code, message, names in
                  [("MISSING_HEADER", "Header required", missing), ("EMPTY_HEADER", "Header must not be empty", empty)]
                  if names]
        if errors:
            self.reply(200, {"specVersion": "3.1", "code": "INVALID_HEADERS",
                             "message": "At least 1 header is invalid", "errors": errors})
        else:
            self.reply(200, {"specVersion": "3.1", "code": "VALID_HEADERS", "message": "All headers appear to be valid"})

    def updates(self, what, app, query):
        if what == "updateCheck":
            latest = state["latest"].get(app, {"version": "0", "level": "", "description": ""})
            outdated = version_tuple(query.get("version", ["0"])[0]) < version_tuple(latest["version"])
            self.reply(200, {"status": "OUTDATED" if outdated else "CURRENT", "latest": latest["version"],
                             "level": latest["level"] if outdated else "",
                             "description": latest["description"] if outdated else ""})
        elif what == "hmrcDowntimes":
            self.reply(200, [dict(d, startSecs=str(d["startSecs"]), endSecs=str(d["endSecs"])) for d in state["downtimes"]])
        elif state["bulletin"]:
            self.reply(200, state["bulletin"])
        else:
            self.reply(404, {"message": "No bulletin"})


def main():
    parser = argparse.ArgumentParser(description="Stand-in for HMRC's MTD VAT API, its sign-in and the update server")
    parser.add_argument("port", type=int)
    parser.add_argument("--state", default="", help="JSON file to load the state from and save it to")
    parser.add_argument("--client-id", default="stub-client-id")
    parser.add_argument("--client-secret", default="stub-client-secret")
    parser.add_argument("--server-token", default="stub-server-token")
    args = parser.parse_args()
    config.update(state=args.state, client_id=args.client_id, client_secret=args.client_secret,
                  server_token=args.server_token)
    loaded = {}
    if args.state:
        try:
            with open(args.state) as f:
                loaded = json.load(f)
        except FileNotFoundError:
            pass
    for key, default in STATE_KEYS.items():
        state[key] = loaded.get(key, default)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
