"""Stand-in for the app's server, for local runs and tests. It is NOT the real server.

Start:  python3 stubs/server.py --port 8765      (binds 127.0.0.1 only; --port 0 picks a free port)
Once bound it prints one line, "listening on http://127.0.0.1:PORT/", to stdout.
Every start loads stubs/data.json fresh into memory; nothing is ever written to disk.
API: POST form fields (with "action") to /api/<name>.php; reply {"code", "message", "data"}.
Images: GET /images/<file>. Python 3 standard library only.
"""
import argparse
import json
import math
import os
import re
import secrets
import sys
import threading
import time
from http.cookies import CookieError, SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
IMAGE_DIR = os.path.join(HERE, "images")
PAGE_SIZE = 10
S = None  # the Store, set in main()

# ---------------------------------------------------------------- helpers

class ApiError(Exception):
    def __init__(self, message, code=1):
        super().__init__(message)
        self.code, self.message = code, message

def fail(message, code=1):
    raise ApiError(message, code)

def need(ok, message, code=1):
    if not ok:
        fail(message, code)

def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")

def num(v):
    """'95.50' -> 95.5, '120' -> 120; anything unparsable -> 0."""
    try:
        f = float(v)
    except (TypeError, ValueError):
        return 0
    if math.isnan(f) or math.isinf(f):
        return 0
    return int(f) if f == int(f) else f

def layout(h):
    parts = (("room", "室"), ("hall", "厅"), ("toilet", "卫"))
    return "".join(f"{num(h.get(k))}{unit}" for k, unit in parts if num(h.get(k)) > 0)

def price_text(price, deal_type):
    if num(price) <= 0:
        return ""
    return f"{num(price)}万" if deal_type == 1 else f"{num(price)}元/月"

def paginate(rows, c):
    size = min(max(c.i("page_size", PAGE_SIZE), 1), 100)
    page = max(c.i("page", 1), 1)
    return rows[(page - 1) * size: page * size], max(1, math.ceil(len(rows) / size))

def newest_first(rows):
    return sorted(rows, key=lambda r: (r.get("create_time", ""), r["id"]), reverse=True)

class Store:
    TABLES = ("users", "cities", "districts", "estates", "property_types", "houses", "demands",
              "favorites", "contacts", "follow_ups", "messages", "notifications")

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        for t in self.TABLES:
            setattr(self, t, data.get(t, []))
        # ids only ever rise, even after deletions (the app polls by "highest id seen")
        self.seq = {t: max((r["id"] for r in getattr(self, t)), default=0) for t in self.TABLES}
        self.sessions = {}
        self.lock = threading.Lock()

    def new_id(self, table):
        self.seq[table] += 1
        return self.seq[table]

    def find(self, table, rid):
        return next((r for r in getattr(self, table) if r["id"] == rid), None)

    def name(self, table, rid):
        r = self.find(table, rid)
        return r["name"] if r else ""

def user_or_fail(uid, msg="用户不存在"):
    return S.find("users", uid) or fail(msg, 404)

def contact_items(u):
    if not u:
        return []
    labels = (("phone", "电话"), ("wechat", "微信"), ("qq", "QQ"))
    return [{"key": k, "label": lb, "value": u.get(k, "")} for k, lb in labels if u.get(k)]

def estate_address(h):
    e = next((e for e in S.estates if e["name"] == h.get("estate_name") and e["city_id"] == h["city_id"]), None)
    return e["address"] if e else ""

# ---------------------------------------------------------------- matching

def match(d, h):
    """(score, reasons, misses) of house h against demand d; deal types are checked by callers."""
    checks = []
    for key, label in (("city_id", "城市"), ("district_id", "区域"), ("property_type", "类型")):
        if num(d.get(key)) > 0:
            checks.append((label, h.get(key) == d[key]))
    for key, label in (("price", "价格"), ("area", "面积"), ("room", "户型")):
        lo, hi = num(d.get(key + "_min")), num(d.get(key + "_max"))
        if lo > 0 or hi > 0:
            v = num(h.get(key))
            checks.append((label, (lo <= 0 or v >= lo) and (hi <= 0 or v <= hi)))
    if not checks:
        return 0, [], []
    met = [lb + "符合" for lb, ok in checks if ok]
    miss = [lb + "不符" for lb, ok in checks if not ok]
    return int(100 * len(met) / len(checks) + 0.5), met, miss

# ---------------------------------------------------------------- routing

ROUTES = {}

def api(name, action, login=False):
    def deco(fn):
        ROUTES[(name, action)] = (fn, login)
        return fn
    return deco

class Ctx:
    """One API call: its form fields, the session user and the reply's extras."""

    def __init__(self, params, sid, base):
        self.p, self.sid, self.base = params, sid, base
        self.uid = S.sessions.get(sid, 0) if sid else 0
        self.cookie = None

    def s(self, k, default=""):
        return str(self.p.get(k, default)).strip()

    def i(self, k, default=0):
        try:
            return int(float(self.p.get(k, default)))
        except (TypeError, ValueError, OverflowError):
            return default

    def f(self, k):
        return num(self.p.get(k))

    def img(self, name):
        return f"{self.base}/images/{name}"

def own(c, table, rid, missing):
    row = S.find(table, rid)
    need(row, missing, 404)
    need(row["user_id"] == c.uid, "无权操作", 403)
    return row

# ---------------------------------------------------------------- api/user.php

@api("user", "login")
def user_login(c):
    name, pw = c.s("username"), str(c.p.get("password", ""))
    need(name and pw, "请输入用户名和密码")
    u = next((u for u in S.users if u["username"] == name), None)
    need(u and u["password"] == pw, "用户名或密码错误")
    sid = secrets.token_hex(16)
    S.sessions[sid] = u["id"]
    c.cookie = f"sid={sid}; Path=/; HttpOnly" + ("; Max-Age=2592000" if c.s("remember") == "1" else "")
    return {"user_id": u["id"], "username": u["username"], "nickname": u["nickname"], "role": u["role"]}

@api("user", "logout")
def user_logout(c):
    S.sessions.pop(c.sid, None)
    c.cookie = "sid=; Path=/; Max-Age=0"
    return None

@api("user", "favorites", login=True)
def user_favorites(c):
    rows = []
    for f in newest_first([f for f in S.favorites if f["user_id"] == c.uid]):
        h = S.find("houses", f["house_id"])
        if h:
            rows.append({"id": f["id"], "house_id": h["id"], "title": h["title"], "deal_type": h["deal_type"],
                         "estate_name": h.get("estate_name", ""), "area": h["area"], "price": h["price"],
                         "room": h.get("room", 0), "hall": h.get("hall", 0), "face": h.get("face", ""),
                         "create_time": f["create_time"]})
    page, total = paginate(rows, c)
    return {"list": page, "totalPages": total}

@api("user", "removeFavorite", login=True)
def user_remove_favorite(c):
    hid = c.i("house_id")
    before = len(S.favorites)
    S.favorites[:] = [f for f in S.favorites if not (f["user_id"] == c.uid and f["house_id"] == hid)]
    need(len(S.favorites) < before, "未收藏该房源", 404)
    return None

PROFILE_FIELDS = ("nickname", "email", "wechat", "qq", "intro", "service_area")

@api("user", "profile", login=True)
def user_profile(c):
    u = user_or_fail(c.uid)
    d = {"user_id": u["id"], "username": u["username"], "role": u["role"], "phone": u.get("phone", ""),
         "verified": u.get("verified", 0), "create_time": u.get("create_time", "")}
    d.update({k: u.get(k, "") for k in PROFILE_FIELDS})
    return d

@api("user", "updateProfile", login=True)
def user_update_profile(c):
    u = user_or_fail(c.uid)
    need(c.s("nickname"), "昵称不能为空")
    need(len(c.s("nickname")) <= 30, "昵称不能超过30字")
    for k in PROFILE_FIELDS:
        if k in c.p:
            u[k] = c.s(k)
    return None

# ---------------------------------------------------------------- api/house.php

def house_row(h):
    return {"id": h["id"], "user_id": h["user_id"], "title": h["title"], "deal_type": h["deal_type"],
            "status": h["status"], "is_new": h.get("is_new", 0), "layout": layout(h), "price": h["price"],
            "area": h["area"], "estate_name": h.get("estate_name", ""),
            "district_name": S.name("districts", h["district_id"]), "city_name": S.name("cities", h["city_id"]),
            "create_time": h["create_time"]}

@api("house", "list")
def house_list(c):
    rows = [h for h in S.houses if h["status"] == 1]
    deal, kind, kw = c.i("deal_type"), c.s("type"), c.s("keyword")
    if deal in (1, 2):
        rows = [h for h in rows if h["deal_type"] == deal]
    if kind == "second":
        rows = [h for h in rows if h["deal_type"] == 1 and not h.get("is_new")]
    elif kind == "rent":
        rows = [h for h in rows if h["deal_type"] == 2]
    elif kind == "new":
        rows = [h for h in rows if h.get("is_new")]
    if kw:
        rows = [h for h in rows if any(kw in str(x) for x in (
            h["title"], h.get("estate_name", ""), S.name("districts", h["district_id"]),
            S.name("cities", h["city_id"]), h.get("content", "")))]
    page, total = paginate([house_row(h) for h in newest_first(rows)], c)
    return {"list": page, "totalPages": total}

@api("house", "detail")
def house_detail(c):
    h = S.find("houses", c.i("id")) or fail("房源不存在", 404)
    owner = S.find("users", h["user_id"])
    d = house_row(h)
    d.update({k: h.get(k, "") for k in ("property_type", "address", "lng", "lat", "unit_price", "kitchen",
                                        "total_floor", "fitment", "elevator", "content")})
    d.update({"floor": str(h["floor"]) if h.get("floor") else "", "face": h.get("face", ""),
              "build_year": str(h["build_year"]) if h.get("build_year") else "",
              "estate_address": estate_address(h), "property_type_text": S.name("property_types", h["property_type"]),
              "images": [c.img(n) for n in h.get("images", [])],
              "contact_name": owner["nickname"] if owner else "", "contact_items": contact_items(owner)})
    return d

@api("house", "myHouses", login=True)
def house_mine(c):
    rows = [house_row(h) for h in newest_first([h for h in S.houses if h["user_id"] == c.uid])]
    page, total = paginate(rows, c)
    return {"list": page, "totalPages": total}

@api("house", "update", login=True)
def house_update(c):
    h = own(c, "houses", c.i("id"), "房源不存在")
    status = c.i("status", -1)
    need(status in (0, 1), "状态无效")
    h["status"] = status
    return {"id": h["id"], "status": status}

@api("house", "delete", login=True)
def house_delete(c):
    h = own(c, "houses", c.i("id"), "房源不存在")
    S.houses.remove(h)
    S.favorites[:] = [f for f in S.favorites if f["house_id"] != h["id"]]
    S.notifications[:] = [n for n in S.notifications if n["house_id"] != h["id"]]
    return None

@api("house", "propertyTypes")
def house_property_types(c):
    return {"list": [dict(t) for t in S.property_types]}

def city_district(c):
    city, district = S.find("cities", c.i("city_id")), S.find("districts", c.i("district_id"))
    need(city, "请选择城市")
    need(district and district["city_id"] == city["id"], "请选择区域")
    return city["id"], district["id"]

@api("house", "publish", login=True)
def house_publish(c):
    deal, pt = c.i("deal_type"), S.find("property_types", c.i("property_type"))
    need(deal in (1, 2), "请选择交易类型")
    need(pt, "请选择物业类型")
    allowed = pt["deal_types"].split(",") if pt["deal_types"] else ["sale", "rent"]
    need(("sale" if deal == 1 else "rent") in allowed, "该物业类型不支持此交易类型")
    need(c.s("title"), "请输入房源标题")
    city_id, district_id = city_district(c)
    need(c.f("price") > 0, "请输入价格")
    need(c.f("area") > 0, "请输入面积")
    need(c.s("content"), "请填写房源描述")
    need(len(c.s("content")) <= 1000, "房源描述不能超过1000字")
    h = {"id": S.new_id("houses"), "user_id": c.uid, "deal_type": deal, "property_type": pt["id"],
         "title": c.s("title"), "city_id": city_id, "district_id": district_id,
         "estate_name": c.s("estate_name"), "address": c.s("address"), "content": c.s("content"),
         "face": c.s("face"), "fitment": c.s("fitment"), "images": [], "is_new": 1 if c.i("is_new") else 0,
         "status": 1, "create_time": now()}
    for k in ("lng", "lat", "price", "unit_price", "area", "room", "hall", "kitchen", "toilet", "floor",
              "total_floor", "elevator", "build_year"):
        h[k] = c.f(k)
    S.houses.append(h)
    for d in S.demands:
        if d["status"] == 1 and d["user_id"] != c.uid and d["demand_type"] == deal:
            score = match(d, h)[0]
            if score > 0:
                S.notifications.append({"id": S.new_id("notifications"), "user_id": d["user_id"],
                                        "demand_id": d["id"], "house_id": h["id"], "score": score, "read": False})
    return {"id": h["id"]}

# ---------------------------------------------------------------- api/demand.php

RANGE_KEYS = ("price", "area", "room", "hall", "toilet", "floor", "build_year")

def demand_row(d):
    owner = S.find("users", d["user_id"])
    row = {k: d.get(k, "") for k in ("id", "user_id", "title", "demand_type", "status", "content",
                                     "estate_name", "create_time")}
    for k in ("area", "price", "room"):
        row[k + "_min"], row[k + "_max"] = d.get(k + "_min", 0), d.get(k + "_max", 0)
    row.update({"city_name": S.name("cities", d["city_id"]), "district_name": S.name("districts", d["district_id"]),
                "contact_display_name": owner["nickname"] if owner else "", "contact_items": contact_items(owner)})
    return row

@api("demand", "list")
def demand_list(c):
    rows = [d for d in S.demands if d["status"] == 1]
    if c.i("demand_type") in (1, 2):
        rows = [d for d in rows if d["demand_type"] == c.i("demand_type")]
    kw = c.s("keyword")
    if kw:
        rows = [d for d in rows if any(kw in str(x) for x in (
            d["title"], d.get("content", ""), d.get("estate_name", ""),
            S.name("cities", d["city_id"]), S.name("districts", d["district_id"])))]
    page, total = paginate([demand_row(d) for d in newest_first(rows)], c)
    return {"list": page, "totalPages": total}

@api("demand", "detail")
def demand_detail(c):
    d = S.find("demands", c.i("id")) or fail("需求不存在", 404)
    row = demand_row(d)
    for k in RANGE_KEYS:
        row[k + "_min"], row[k + "_max"] = d.get(k + "_min", 0), d.get(k + "_max", 0)
    row.update({"property_type": d.get("property_type", 0), "urgency": d.get("urgency", 1),
                "property_type_text": S.name("property_types", d.get("property_type", 0)),
                "city_id": d["city_id"], "district_id": d["district_id"], "face": d.get("face", ""),
                "fitment": d.get("fitment", ""), "locations": [dict(x) for x in d.get("locations", [])]})
    return row

@api("demand", "myDemands", login=True)
def demand_mine(c):
    rows = [demand_row(d) for d in newest_first([d for d in S.demands if d["user_id"] == c.uid])]
    page, total = paginate(rows, c)
    return {"list": page, "totalPages": total}

def demand_set_status(c, status):
    d = own(c, "demands", c.i("id"), "需求不存在")
    d["status"] = status
    return {"id": d["id"], "status": status}

api("demand", "close", login=True)(lambda c: demand_set_status(c, 0))
api("demand", "reopen", login=True)(lambda c: demand_set_status(c, 1))

@api("demand", "delete", login=True)
def demand_delete(c):
    d = own(c, "demands", c.i("id"), "需求不存在")
    S.demands.remove(d)
    S.notifications[:] = [n for n in S.notifications if n["demand_id"] != d["id"]]
    return None

@api("demand", "publish", login=True)
def demand_publish(c):
    dtype, pt = c.i("demand_type", 1), S.find("property_types", c.i("property_type"))
    need(dtype in (1, 2), "请选择需求类型")
    need(pt, "请选择物业类型")
    need(c.s("title"), "请输入需求标题")
    city_id, district_id = city_district(c)
    need(c.s("content"), "请填写需求详情")
    need(len(c.s("content")) <= 1000, "需求详情不能超过1000字")
    d = {"id": S.new_id("demands"), "user_id": c.uid, "demand_type": dtype, "property_type": pt["id"],
         "title": c.s("title"), "city_id": city_id, "district_id": district_id, "estate_name": c.s("estate_name"),
         "content": c.s("content"), "urgency": min(max(c.i("urgency", 1), 1), 3), "face": c.s("face"),
         "fitment": c.s("fitment"), "locations": [], "status": 1, "create_time": now()}
    for k in RANGE_KEYS:
        d[k + "_min"], d[k + "_max"] = c.f(k + "_min"), c.f(k + "_max")
    i = 0
    while f"addresses[{i}]" in c.p or f"lngs[{i}]" in c.p:
        d["locations"].append({"address": c.s(f"addresses[{i}]"), "lng": c.f(f"lngs[{i}]"),
                               "lat": c.f(f"lats[{i}]"), "radius": c.i(f"radiuses[{i}]", 1000)})
        i += 1
    S.demands.append(d)
    return {"id": d["id"]}

@api("demand", "matches", login=True)
def demand_matches(c):
    d = own(c, "demands", c.i("id"), "需求不存在")
    found = []
    for h in S.houses:
        if h["status"] == 1 and h["deal_type"] == d["demand_type"]:
            score, met, miss = match(d, h)
            if score > 0:
                found.append((score, h["create_time"], h["id"], h, met, miss))
    found.sort(key=lambda r: r[:3], reverse=True)
    limit = min(max(c.i("limit", 20), 1), 100)
    rows = []
    for score, _, _, h, met, miss in found[:limit]:
        row = house_row(h)
        row.update({"match_score": score, "area_text": f"{num(h['area'])}㎡" if num(h["area"]) > 0 else "",
                    "price_text": price_text(h["price"], h["deal_type"]),
                    "match_reasons": met, "match_misses": miss})
        rows.append(row)
    return {"total": len(found), "list": rows}

@api("demand", "markMatchRead", login=True)
def demand_mark_read(c):
    d = own(c, "demands", c.i("demand_id"), "需求不存在")
    n = 0
    for x in S.notifications:
        if x["demand_id"] == d["id"] and not x["read"]:
            x["read"], n = True, n + 1
    return {"count": n}

@api("demand", "matchNotify", login=True)
def demand_match_notify(c):
    open_ids = {d["id"] for d in S.demands if d["user_id"] == c.uid and d["status"] == 1}
    rows = []
    for n in sorted(S.notifications, key=lambda x: x["id"]):
        h, d = S.find("houses", n["house_id"]), S.find("demands", n["demand_id"])
        if n["user_id"] == c.uid and not n["read"] and n["demand_id"] in open_ids and h and d:
            rows.append({"id": n["id"], "demand_id": d["id"], "demand_title": d["title"], "house_id": h["id"],
                         "house_title": h["title"], "score": n["score"],
                         "price_text": price_text(h["price"], h["deal_type"]), "layout": layout(h)})
    return {"list": rows}

# ---------------------------------------------------------------- api/message.php

def subject_title(house_id, demand_id):
    r = S.find("demands", demand_id) if demand_id else S.find("houses", house_id)
    return r["title"] if r else ""

@api("message", "list", login=True)
def message_list(c):
    convs = {}
    for m in sorted(S.messages, key=lambda x: x["id"]):
        if c.uid not in (m["from"], m["to"]):
            continue
        other = m["to"] if m["from"] == c.uid else m["from"]
        cv = convs.setdefault((other, m["house_id"], m["demand_id"]), {"last": m, "unread": 0})
        cv["last"] = m
        if m["to"] == c.uid and not m["read"]:
            cv["unread"] += 1
    rows = []
    for (other, hid, did), cv in sorted(convs.items(), key=lambda kv: kv[1]["last"]["id"], reverse=True):
        u, m = S.find("users", other) or {}, cv["last"]
        rows.append({"id": m["id"], "from_user_id": m["from"], "house_id": hid, "demand_id": did,
                     "other_id": other, "other_nickname": u.get("nickname", ""), "other_role": u.get("role", 1),
                     "title": subject_title(hid, did), "content": m["content"], "create_time": m["create_time"],
                     "unread_count": cv["unread"]})
    page, total = paginate(rows, c)
    return {"list": page, "totalPages": total}

@api("message", "conversation", login=True)
def message_conversation(c):
    other = user_or_fail(c.i("user_id"))
    did = c.i("demand_id")
    hid = 0 if did > 0 else c.i("house_id")  # send() keys a demand chat by the demand alone
    msgs = [m for m in sorted(S.messages, key=lambda x: x["id"])
            if {m["from"], m["to"]} == {c.uid, other["id"]} and m["house_id"] == hid and m["demand_id"] == did]
    for m in msgs:
        if m["to"] == c.uid:
            m["read"] = True
    size = min(max(c.i("page_size", 50), 1), 200)
    end = max(len(msgs) - (max(c.i("page", 1), 1) - 1) * size, 0)  # page 1 = the newest messages
    listed = sum(1 for h in S.houses if h["user_id"] == other["id"] and h["status"] == 1)
    open_demands = sum(1 for d in S.demands if d["user_id"] == other["id"] and d["status"] == 1)
    return {"other_user": {"id": other["id"], "nickname": other["nickname"], "role": other["role"],
                           "phone": other.get("phone", ""), "create_time": other.get("create_time", ""),
                           "house_count": listed, "demand_count": open_demands},
            "messages": [{"id": m["id"], "content": m["content"], "is_me": m["from"] == c.uid,
                          "create_time": m["create_time"]} for m in msgs[max(end - size, 0):end]]}

@api("message", "send", login=True)
def message_send(c):
    content, to = c.s("content"), c.i("to_user_id")
    need(content, "消息内容不能为空")
    need(len(content) <= 1000, "消息内容不能超过1000字")
    need(to != c.uid, "不能给自己发消息")
    user_or_fail(to, "接收用户不存在")
    did = c.i("demand_id")
    hid = 0 if did > 0 else c.i("house_id")
    need(did <= 0 or S.find("demands", did), "需求不存在", 404)
    need(hid <= 0 or S.find("houses", hid), "房源不存在", 404)
    m = {"id": S.new_id("messages"), "from": c.uid, "to": to, "house_id": hid, "demand_id": did,
         "content": content, "create_time": now(), "read": False}
    S.messages.append(m)
    return {"id": m["id"]}

# ---------------------------------------------------------------- api/contact.php

@api("contact", "list", login=True)
def contact_list(c):
    rows = [x for x in S.contacts if x["user_id"] == c.uid]
    kw = c.s("keyword")
    if kw:
        rows = [x for x in rows if any(kw in str(x.get(k, "")) for k in ("name", "phone", "wechat", "qq", "remark"))]
    stamp = now()
    out = []
    for x in sorted(rows, key=lambda x: x["id"], reverse=True):
        follows = [f for f in S.follow_ups if f["contact_id"] == x["id"]]
        row = {k: x.get(k, "") for k in ("id", "target_user_id", "name", "phone", "wechat", "qq", "remark", "tags",
                                         "source", "status", "next_follow_time", "create_time")}
        row.update({"follow_count": len(follows),
                    "last_follow_time": max((f["create_time"] for f in follows), default=""),
                    "is_overdue": x["status"] == 1 and bool(x.get("next_follow_time"))
                    and x["next_follow_time"] < stamp})
        out.append(row)
    page, total = paginate(out, c)
    return {"list": page, "totalPages": total}

@api("contact", "follow", login=True)
def contact_follow(c):
    x = own(c, "contacts", c.i("contact_id"), "联系人不存在")
    need(c.s("content"), "请填写跟进内容")
    f = {"id": S.new_id("follow_ups"), "contact_id": x["id"], "follow_type": c.s("follow_type") or "other",
         "content": c.s("content"), "create_time": now()}
    S.follow_ups.append(f)
    if c.s("next_follow_time"):
        x["next_follow_time"] = c.s("next_follow_time")
    return {"id": f["id"], "follow_count": sum(1 for y in S.follow_ups if y["contact_id"] == x["id"])}

@api("contact", "delete", login=True)
def contact_delete(c):
    x = own(c, "contacts", c.i("id"), "联系人不存在")
    S.contacts.remove(x)
    S.follow_ups[:] = [f for f in S.follow_ups if f["contact_id"] != x["id"]]
    return None

# ---------------------------------------------------------------- api/location.php

@api("location", "getCities")
def location_cities(c):
    return [{"id": x["id"], "name": x["name"]} for x in S.cities]

@api("location", "getDistricts")
def location_districts(c):
    return [{"id": x["id"], "name": x["name"]} for x in S.districts if x["city_id"] == c.i("city_id")]

@api("location", "searchEstate")
def location_search_estate(c):
    city, kw = c.i("city_id"), c.s("keyword")
    return [{"id": e["id"], "name": e["name"], "address": e["address"]} for e in S.estates
            if (city <= 0 or e["city_id"] == city) and kw in e["name"]]

# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    server_version = "ElritorStandIn/1.0"
    timeout = 30  # a client that stalls mid-request does not hold a thread for ever
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("%s - %s\n" % (self.address_string(), fmt % args))

    def send_body(self, status, ctype, body, cookie=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, code, message, data=None, cookie=None, status=200):
        body = json.dumps({"code": code, "message": message, "data": data}, ensure_ascii=False).encode("utf-8")
        self.send_body(status, "application/json; charset=utf-8", body, cookie)

    def do_GET(self):
        path = urlsplit(self.path).path
        m = re.fullmatch(r"/images/([A-Za-z0-9_.-]+)", path)
        if m and not m.group(1).startswith("."):
            file = os.path.join(IMAGE_DIR, m.group(1))
            if os.path.isfile(file):
                with open(file, "rb") as f:
                    return self.send_body(200, "image/png", f.read())
        if path.startswith("/api/"):
            return self.send_json(405, "请使用 POST 请求", status=405)
        self.send_body(404, "text/plain; charset=utf-8", "not found (stand-in server)\n".encode())

    do_HEAD = do_GET

    def do_POST(self):
        url = urlsplit(self.path)
        m = re.fullmatch(r"/api/(\w+)\.php", url.path)
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            length = 0
        raw = self.rfile.read(length).decode("utf-8", "replace") if length > 0 else ""
        if not m:
            return self.send_json(404, "接口不存在", status=404)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        params.update({k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()})
        sid = ""
        try:
            jar = SimpleCookie(self.headers.get("Cookie", ""))
            sid = jar["sid"].value if "sid" in jar else ""
        except CookieError:
            pass
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
        route = ROUTES.get((m.group(1), params.get("action", "")))
        if not route:
            return self.send_json(400, "未知操作")
        fn, need_login = route
        with S.lock:
            c = Ctx(params, sid, "http://" + host)
            try:
                if need_login and not c.uid:
                    fail("请先登录", 401)
                data = fn(c)
                reply = (0, "ok", data)
            except ApiError as e:
                reply = (e.code, e.message, None)
            except Exception as e:  # never crash on a bad request
                reply = (500, "服务器内部错误：%s" % type(e).__name__, None)
        self.send_json(*reply, cookie=c.cookie)

def main():
    global S
    ap = argparse.ArgumentParser(description="Stand-in for the app's server (local runs and tests only).")
    ap.add_argument("--port", type=int, default=8765, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"), help="seed data (read only)")
    ap.add_argument("--verbose", action="store_true", help="log requests to stderr")
    args = ap.parse_args()
    S = Store(args.data)
    Handler.verbose = args.verbose
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
