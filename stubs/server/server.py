#!/usr/bin/env python3
"""Stand-in for the vendor's servers, for runs and tests on this machine (Python 3 standard library only).

Answers what the app asks: the recommended-apps list (ads.json) with generated icons and ad pages, the VIP query,
pay page and location service (every device unpaid until a test's own /vip/setpaid call), and the update query
with the newest APK of a package (apk/<package>.json; the APK's bytes are built here from that description).
Usage: python3 server.py [--port N]   (binds 127.0.0.1, port 80 by default; stubs/server/hosts maps the vendor
hosts here).
"""
import argparse
import hashlib
import html
import json
import os
import re
import struct
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
paid = {}  # uuid -> paid-until date; only /vip/setpaid adds to it
paid_lock = threading.Lock()


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def png(rgb, size=48):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\x00" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def newest_apk(pkg):
    """(description, bytes) of the newest APK held for pkg, or None."""
    if not re.fullmatch(r"[\w.]+", pkg or "") or not os.path.isfile(os.path.join(HERE, "apk", pkg + ".json")):
        return None
    info = load(os.path.join("apk", pkg + ".json"))
    body = ("stand-in APK of %s %s (versionCode %d)\n" % (pkg, info["versionName"], info["versionCode"])).encode()
    return info, body


class Handler(BaseHTTPRequestHandler):

    def send(self, body, ctype="application/json; charset=utf-8", code=200):
        if not isinstance(body, bytes):
            body = (json.dumps(body, ensure_ascii=False) if ctype.startswith("application/json") else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path == "/manage_mob_ad/getMobRecommendADs":
            return self.send({"recommends": load("ads.json").get(q.get("pkgname", ""), [])})
        m = re.fullmatch(r"/manage_mob_ad/icon/([0-9a-fA-F]{6})\.png", path)
        if m:
            return self.send(png(bytes.fromhex(m.group(1))), "image/png")
        for ad in sum(load("ads.json").values(), []):
            if urlsplit(ad.get("webUrl", "")).path == path:
                page = "<html><head><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>"
                return self.send(page % tuple(html.escape(ad.get(k, "")) for k in ("title", "title", "desc")),
                                 "text/html; charset=utf-8")
        if path.startswith("/vip/"):
            return self.vip(path[5:], q)
        if path == "/update/query":
            return self.send(self.update_query(q))
        m = re.fullmatch(r"/update/apk/([\w.]+)-(\d+)\.apk", path)
        found = newest_apk(m.group(1)) if m else None
        if found and found[0]["versionCode"] == int(m.group(2)):
            return self.send(found[1], "application/vnd.android.package-archive")
        self.send({"code": 404, "msg": "not found"}, code=404)

    def vip(self, action, q):
        uuid = q.get("uuid", "")
        with paid_lock:
            if action == "setpaid" and uuid and q.get("date"):
                paid[uuid] = q["date"]
            date = paid.get(uuid, "")
        if not uuid:
            return self.send({"code": 1, "msg": "no uuid"})
        if action == "query":
            return self.send({"code": 0, "uuid": uuid, "vipDate": date})
        if action == "setpaid":
            return self.send({"code": 0 if date else 1, "uuid": uuid, "vipDate": date})
        if action == "pay":
            state = "已付费至 %s" % date if date else "未付费"
            text = (q.get("appname", ""), uuid, state)
            page = ("<html><head><title>%s 会员</title></head><body><p>设备 %s：%s</p>"
                    "<p>这是付费服务的替身，不能在此付费。</p></body></html>")
            return self.send(page % tuple(html.escape(t) for t in text), "text/html; charset=utf-8")
        if action == "parseloc":
            if not date:
                return self.send({"code": 1, "msg": "not vip"})
            try:  # microdegrees of the location the query gives
                lng, lat = (round(float(q.get(a, q.get(b, ""))) * 1e6)
                            for a, b in (("longitude", "lng"), ("latitude", "lat")))
            except ValueError:
                return self.send({"code": 2, "msg": "bad location"})
            return self.send({"code": 0, "uuid": uuid, "longitude": lng, "latitude": lat})
        self.send({"code": 404, "msg": "not found"}, code=404)

    def update_query(self, q):
        """msgCode 0 update (data), 1 already new, 2 invalid request, 3 invalid app."""
        pkg, version = q.get("pkgName", ""), q.get("versionCode", "")
        if not q.get("appKey") or not pkg or not re.fullmatch(r"-?\d+", version):
            return {"msgCode": 2, "msg": "请求无效"}
        found = newest_apk(pkg)
        if found is None:
            return {"msgCode": 3, "msg": "未知应用"}
        info, body = found
        signed = info.get("signedSHA1", "")
        if signed and signed.replace(":", "").lower() != q.get("signedSHA1", "").lower():
            return {"msgCode": 3, "msg": "应用签名无效"}
        if int(version) >= info["versionCode"]:
            return {"msgCode": 1, "msg": "已是最新版本"}
        host = self.headers.get("Host") or "custom.vendor.example"
        return {"msgCode": 0, "msg": "", "data": {
            "versionCode": info["versionCode"], "versionName": info["versionName"], "pkgName": pkg,
            "signedSHA1": signed, "forceUpdate": info.get("forceUpdate", False), "desc": info.get("desc", ""),
            "url": "http://%s/update/apk/%s-%d.apk" % (host, pkg, info["versionCode"]),
            "md5": hashlib.md5(body).hexdigest(), "size": len(body)}}


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the vendor's servers")
    parser.add_argument("--port", type=int, default=80)
    port = parser.parse_args().port
    print("vendor stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
