package ir.dordabex.stub;

import ir.dordabex.stub.StubServer.Req;
import ir.dordabex.stub.StubServer.Res;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Workspace and sync backend (api.licensing.example): a workspace per licence key with its owner
 * and staff, PINs (hashed, locked after 5 wrong tries), roles and one session per member; changes
 * pushed by a device kept per record with a server sequence and pulled by the workspace's other
 * devices; record files; rejections (conflict, deleted, denied, duplicate plate, too large, needs
 * full record); deleted records listed and restorable for 30 days. The SMS relay log travels as the
 * synced table sms_relay like any other record. All in memory.
 *
 * Requests carry the session as X-Workspace-Token. Errors answer {"detail":{"code":CODE}}; an
 * ended session answers 401 with the reason it ended (PIN_RESET, WORKSPACE_SESSION_REPLACED, ...).
 */
final class WorkspaceArea implements StubServer.Area {

    static final long DAY = 24L * 60 * 60 * 1000;
    static final long KEEP_DELETED_MS = 30 * DAY;
    static final int MAX_RECORD_CHARS = 64 * 1024;
    static final int PIN_TRIES = 5;

    static final class Member {
        final String id = "m-" + UUID.randomUUID();
        String name, role, pinHash;
        boolean owner, active = true;
        int wrongTries;
    }

    static final class Rec {
        Map<String, Object> data;
        long seq;
        boolean deleted;
        String file; // STORED, MISSING or null
    }

    static final class Deleted {
        final String id = "d-" + UUID.randomUUID();
        String table, key, title, by;
        long at, batch;
        boolean restored;
    }

    static final class Workspace {
        final String id = "ws-" + UUID.randomUUID();
        String name = "", ownerCode = "";
        String epoch = UUID.randomUUID().toString();
        final List<Member> members = new ArrayList<>();
        final Map<String, Rec> records = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final List<Deleted> deleted = new ArrayList<>();
        long seq;
        long batches;

        Member member(String id) {
            for (Member m : members) if (m.id.equals(id)) return m;
            return null;
        }
    }

    static final class Session {
        final Workspace ws;
        final Member m;
        Session(Workspace ws, Member m) { this.ws = ws; this.m = m; }
    }

    private final Map<String, Workspace> byKey = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> ended = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override public void register(StubServer s) {
        String h = StubServer.API;
        s.route(h, "/workspace/staff", this::staff);
        s.route(h, "/workspace/bootstrap", this::bootstrap);
        s.route(h, "/workspace/login", this::login);
        s.route(h, "/workspace/logout", this::logout);
        s.route(h, "/workspace/me/pin", this::changeOwnPin);
        s.route(h, "/workspace/deleted", this::deleted);
        s.route(h, "/workspace/restore", this::restoreByKey);
        s.route(h, "/sync/pull", this::pull);
        s.route(h, "/sync/push", this::push);
        s.route(h, "/sync/status", this::status);
        s.route(h, "/sync/file/", this::file);
    }

    // ── workspace ──────────────────────────────────────────────

    private static String hash(String pin, String salt) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + pin).getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(String.format("%02x", x));
        return b.toString();
    }

    private static boolean validPin(Object pin) { return pin instanceof String && ((String) pin).matches("\\d{4}"); }

    private static boolean validRole(Object role) { return "FULL".equals(role) || "LIMITED".equals(role); }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString().trim();
    }

    private synchronized Res staff(Req r) throws Exception {
        String[] rest = r.rest("/workspace/staff");
        if (rest.length == 0 || (rest.length == 1 && rest[0].isEmpty())) {
            if (r.method.equals("POST")) return addStaff(r);
            // The login picker: the active members of the licence's workspace, no session needed.
            Workspace ws = byKey.get(r.query.getOrDefault("license_key", ""));
            List<Object> out = new ArrayList<>();
            if (ws != null) for (Member m : ws.members)
                if (m.active) out.add(Json.map("id", m.id, "display_name", m.name, "role", m.role, "is_owner", m.owner));
            return Res.json(200, out);
        }
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Session s = (Session) auth;
        if (!"FULL".equals(s.m.role)) return Res.error(403, "FORBIDDEN_ROLE");
        if (rest[1].equals("manage")) {
            List<Object> out = new ArrayList<>();
            for (Member m : s.ws.members)
                out.add(Json.map("id", m.id, "display_name", m.name, "role", m.role, "is_active", m.active,
                    "is_owner", m.owner, "is_me", m == s.m));
            return Res.json(200, out);
        }
        Member t = s.ws.member(rest[1]);
        if (t == null || rest.length < 3) return Res.error(404, "USER_NOT_FOUND");
        Map<String, Object> body = r.json();
        switch (rest[2]) {
            case "role": {
                if (t.owner) return Res.error(403, "OWNER_PROTECTED");
                if (!validRole(body.get("role"))) return Res.error(400, "INVALID_ROLE");
                t.role = (String) body.get("role");
                return Res.json(200, Json.map("ok", true, "role", t.role));
            }
            case "pin": {
                // Only the owner may reset the PIN of a manager/partner.
                if (t.owner || ("FULL".equals(t.role) && !s.m.owner)) return Res.error(403, "OWNER_ONLY");
                if (!validPin(body.get("pin"))) return Res.error(400, "INVALID_PIN");
                t.pinHash = hash((String) body.get("pin"), t.id);
                t.wrongTries = 0;
                endSessions(t, "PIN_RESET");
                return Res.json(200, Json.map("ok", true));
            }
            case "disable": {
                if (t.owner || t == s.m) return Res.error(403, "OWNER_PROTECTED");
                t.active = false;
                endSessions(t, "WORKSPACE_USER_DISABLED");
                return Res.json(200, Json.map("ok", true));
            }
            case "reactivate": {
                if (!s.m.owner) return Res.error(403, "OWNER_ONLY");
                t.active = true;
                return Res.json(200, Json.map("ok", true));
            }
            default: return Res.error(404, "NOT_FOUND");
        }
    }

    private Res addStaff(Req r) throws Exception {
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Session s = (Session) auth;
        if (!"FULL".equals(s.m.role)) return Res.error(403, "FORBIDDEN_ROLE");
        Map<String, Object> b = r.json();
        String name = str(b, "display_name");
        if (name.isEmpty()) return Res.error(400, "NAME_REQUIRED");
        if (!validPin(b.get("pin"))) return Res.error(400, "INVALID_PIN");
        if (!validRole(b.get("role"))) return Res.error(400, "INVALID_ROLE");
        for (Member m : s.ws.members) if (m.name.equals(name)) return Res.error(409, "NAME_TAKEN");
        Member m = new Member();
        m.name = name;
        m.role = (String) b.get("role");
        m.pinHash = hash((String) b.get("pin"), m.id);
        s.ws.members.add(m);
        return Res.json(200, Json.map("id", m.id, "display_name", m.name, "role", m.role));
    }

    private synchronized Res bootstrap(Req r) throws Exception {
        Map<String, Object> b = r.json();
        String key = str(b, "license_key");
        String name = str(b, "display_name");
        if (key.isEmpty()) return Res.error(400, "LICENSE_KEY_REQUIRED");
        if (name.isEmpty()) return Res.error(400, "NAME_REQUIRED");
        if (!validPin(b.get("pin"))) return Res.error(400, "INVALID_PIN");
        Workspace ws = byKey.get(key);
        if (ws != null && !ws.members.isEmpty()) return Res.error(409, "WORKSPACE_EXISTS");
        if (ws == null) { ws = new Workspace(); byKey.put(key, ws); }
        ws.ownerCode = str(b, "owner_code");
        Member m = new Member();
        m.name = name;
        m.role = "FULL";
        m.owner = true;
        m.pinHash = hash((String) b.get("pin"), m.id);
        ws.members.add(m);
        return Res.json(200, openSession(ws, m));
    }

    private synchronized Res login(Req r) throws Exception {
        Map<String, Object> b = r.json();
        Workspace ws = byKey.get(str(b, "license_key"));
        Member m = ws == null ? null : ws.member(str(b, "user_id"));
        if (m == null) return Res.error(404, "USER_NOT_FOUND");
        if (!m.active) return Res.error(403, "WORKSPACE_USER_DISABLED");
        if (m.wrongTries >= PIN_TRIES) return Res.error(423, "PIN_LOCKED");
        if (!hash(str(b, "pin"), m.id).equals(m.pinHash)) {
            m.wrongTries++;
            return Res.error(401, m.wrongTries >= PIN_TRIES ? "PIN_LOCKED" : "WRONG_PIN");
        }
        m.wrongTries = 0;
        // One device per member: an earlier session of this member ends.
        endSessions(m, "WORKSPACE_SESSION_REPLACED");
        return Res.json(200, openSession(ws, m));
    }

    private Map<String, Object> openSession(Workspace ws, Member m) {
        byte[] t = new byte[24];
        random.nextBytes(t);
        StringBuilder token = new StringBuilder("wt-");
        for (byte x : t) token.append(String.format("%02x", x));
        sessions.put(token.toString(), new Session(ws, m));
        return Json.map("token", token.toString(), "display_name", m.name, "role", m.role, "is_owner", m.owner,
            "member_id", m.id, "workspace_id", ws.id, "workspace_name", ws.name);
    }

    private void endSessions(Member m, String reason) {
        sessions.entrySet().removeIf(e -> {
            if (e.getValue().m != m) return false;
            ended.put(e.getKey(), reason);
            return true;
        });
    }

    private synchronized Res logout(Req r) {
        String token = r.header("X-Workspace-Token");
        if (sessions.remove(token) != null) ended.put(token, "LOGGED_OUT");
        return Res.json(200, Json.map("ok", true));
    }

    private synchronized Res changeOwnPin(Req r) throws Exception {
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Session s = (Session) auth;
        Map<String, Object> b = r.json();
        if (!hash(str(b, "current_pin"), s.m.id).equals(s.m.pinHash)) return Res.error(401, "WRONG_PIN");
        if (!validPin(b.get("new_pin"))) return Res.error(400, "INVALID_PIN");
        s.m.pinHash = hash((String) b.get("new_pin"), s.m.id);
        return Res.json(200, Json.map("ok", true));
    }

    /** The session of the request, or the 401 answer saying why there is none. */
    private Object auth(Req r) {
        String token = r.header("X-Workspace-Token");
        Session s = sessions.get(token);
        if (s != null) return s;
        return Res.error(401, ended.getOrDefault(token, "INVALID_TOKEN"));
    }

    // ── deleted records ────────────────────────────────────────

    private synchronized Res deleted(Req r) {
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Session s = (Session) auth;
        if (!s.m.owner) return Res.error(403, "OWNER_ONLY");
        long now = System.currentTimeMillis();
        s.ws.deleted.removeIf(d -> now - d.at > KEEP_DELETED_MS);
        String[] rest = r.rest("/workspace/deleted/");
        if (r.method.equals("POST") && rest.length == 2 && rest[1].equals("restore")) {
            for (Deleted d : s.ws.deleted)
                if (d.id.equals(rest[0]) && !d.restored) return Res.json(200, Json.map("restored", restore(s.ws, d)));
            return Res.error(404, "NOT_FOUND");
        }
        List<Object> out = new ArrayList<>();
        for (int i = s.ws.deleted.size() - 1; i >= 0; i--) {
            Deleted d = s.ws.deleted.get(i);
            if (d.restored) continue;
            out.add(Json.map("id", d.id, "table", d.table, "sync_id", d.key, "title", d.title,
                "deleted_by", d.by, "deleted_at", d.at, "type", "record"));
        }
        return Res.json(200, out);
    }

    private synchronized Res restoreByKey(Req r) {
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Session s = (Session) auth;
        if (!s.m.owner) return Res.error(403, "OWNER_ONLY");
        Map<String, Object> b = r.json();
        long now = System.currentTimeMillis();
        for (Deleted d : s.ws.deleted)
            if (!d.restored && now - d.at <= KEEP_DELETED_MS && d.table.equals(str(b, "table")) && d.key.equals(str(b, "sync_id")))
                return Res.json(200, Json.map("restored", restore(s.ws, d)));
        return Res.error(404, "NOT_FOUND");
    }

    /** Brings back the record and the ones deleted with it in the same push; their new seq sends them to every device. */
    private int restore(Workspace ws, Deleted picked) {
        int n = 0;
        for (Deleted d : ws.deleted) {
            if (d.restored || d.batch != picked.batch) continue;
            Rec rec = ws.records.get(d.table + "\u0000" + d.key);
            if (rec == null || !rec.deleted) continue;
            rec.deleted = false;
            rec.seq = ++ws.seq;
            d.restored = true;
            n++;
        }
        return n;
    }

    // ── sync ───────────────────────────────────────────────────

    private synchronized Res status(Req r) {
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Session s = (Session) auth;
        boolean has = false;
        for (Rec rec : s.ws.records.values()) if (!rec.deleted) { has = true; break; }
        return Res.json(200, Json.map("has_data", has, "server_seq", s.ws.seq, "epoch", s.ws.epoch));
    }

    private synchronized Res pull(Req r) {
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Session s = (Session) auth;
        long since = Long.parseLong(r.query.getOrDefault("since", "0"));
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "500"));
        List<Map.Entry<String, Rec>> newer = new ArrayList<>();
        for (Map.Entry<String, Rec> e : s.ws.records.entrySet())
            if (e.getValue().seq > since) newer.add(e);
        newer.sort((a, b) -> Long.compare(a.getValue().seq, b.getValue().seq));
        List<Object> changes = new ArrayList<>();
        long upTo = since;
        for (Map.Entry<String, Rec> e : newer) {
            if (changes.size() >= limit) break;
            String[] tk = e.getKey().split("\u0000", 2);
            Rec rec = e.getValue();
            changes.add(Json.map("table", tk[0], "key", tk[1], "seq", rec.seq, "deleted", rec.deleted,
                "data", rec.deleted ? null : rec.data, "file", rec.file));
            upTo = rec.seq;
        }
        return Res.json(200, Json.map("changes", changes, "seq", upTo, "server_seq", s.ws.seq,
            "has_more", changes.size() < newer.size(), "epoch", s.ws.epoch, "workspace_id", s.ws.id,
            "role", s.m.role));
    }

    @SuppressWarnings("unchecked")
    private synchronized Res push(Req r) {
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Session s = (Session) auth;
        Workspace ws = s.ws;
        Map<String, Object> b = r.json();
        String epoch = str(b, "epoch");
        if (!epoch.isEmpty() && !epoch.equals(ws.epoch)) return Res.error(409, "SYNC_EPOCH_CHANGED");
        long batch = ++ws.batches;
        List<Object> results = new ArrayList<>();
        for (Object o : (List<Object>) b.getOrDefault("changes", new ArrayList<>())) {
            Map<String, Object> c = (Map<String, Object>) o;
            results.add(apply(ws, s.m, c, batch));
        }
        return Res.json(200, Json.map("results", results, "server_seq", ws.seq));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> apply(Workspace ws, Member m, Map<String, Object> c, long batch) {
        String table = str(c, "table"), key = str(c, "key");
        Map<String, Object> res = Json.map("table", table, "key", key);
        if (table.isEmpty() || key.isEmpty() || "null".equals(key)) { res.put("status", "INVALID"); return res; }
        Rec rec = ws.records.get(table + "\u0000" + key);
        boolean delete = "DELETE".equals(c.get("op"));
        if (delete) {
            if (!"FULL".equals(m.role)) return denied(res, rec);
            if (rec != null && !rec.deleted) {
                rec.deleted = true;
                rec.seq = ++ws.seq;
                Deleted d = new Deleted();
                d.table = table; d.key = key; d.by = m.name; d.at = System.currentTimeMillis(); d.batch = batch;
                d.title = title(rec.data);
                ws.deleted.add(d);
            }
            res.put("status", "OK");
            res.put("seq", rec == null ? ws.seq : rec.seq);
            return res;
        }
        Map<String, Object> data = (Map<String, Object>) c.get("data");
        if (data == null) { res.put("status", "INVALID"); return res; }
        if (Json.write(data).length() > MAX_RECORD_CHARS) { res.put("status", "TOO_LARGE"); return res; }
        if (rec != null && rec.deleted) {
            res.put("status", "DELETED");
            for (Deleted d : ws.deleted) if (d.table.equals(table) && d.key.equals(key)) res.put("deleted_by", d.by);
            return res;
        }
        boolean partial = Boolean.TRUE.equals(c.get("partial"));
        if (partial && rec == null) { res.put("status", "NEEDS_FULL"); return res; }
        long base = c.get("base_seq") instanceof Number ? ((Number) c.get("base_seq")).longValue() : 0L;
        if (rec != null && base < rec.seq) {
            res.put("status", "CONFLICT");
            res.put("current", current(rec));
            return res;
        }
        Map<String, Object> merged = new LinkedHashMap<>();
        if (partial) merged.putAll(rec.data);
        merged.putAll(data);
        if (table.equals("vehicles")) {
            String plate = str(merged, "plateNumber");
            if (!plate.isEmpty()) for (Map.Entry<String, Rec> e : ws.records.entrySet()) {
                Rec other = e.getValue();
                if (!other.deleted && e.getKey().startsWith("vehicles\u0000") && !e.getKey().equals("vehicles\u0000" + key)
                    && plate.equals(str(other.data, "plateNumber"))) {
                    res.put("status", "INVALID");
                    res.put("reason", "DUPLICATE_PLATE");
                    res.put("existing_text", (str(other.data, "model") + " " + plate).trim());
                    return res;
                }
            }
        }
        if (rec == null) { rec = new Rec(); ws.records.put(table + "\u0000" + key, rec); }
        rec.data = merged;
        rec.seq = ++ws.seq;
        res.put("status", "OK");
        res.put("seq", rec.seq);
        return res;
    }

    private static Map<String, Object> denied(Map<String, Object> res, Rec rec) {
        res.put("status", "DENIED");
        if (rec != null) res.put("current", current(rec));
        return res;
    }

    private static Map<String, Object> current(Rec rec) {
        return Json.map("data", rec.deleted ? null : rec.data, "seq", rec.seq, "deleted", rec.deleted);
    }

    private static String title(Map<String, Object> data) {
        if (data == null) return "";
        for (String k : new String[]{"name", "plateNumber", "model", "title", "serviceType", "complaint", "phone", "serviceName"}) {
            Object v = data.get(k);
            if (v != null && !v.toString().isBlank() && !"null".equals(v.toString())) return v.toString();
        }
        return "";
    }

    // ── files ──────────────────────────────────────────────────

    private synchronized Res file(Req r) {
        Object auth = auth(r);
        if (auth instanceof Res) return (Res) auth;
        Workspace ws = ((Session) auth).ws;
        String[] p = r.rest("/sync/file/");
        if (p.length < 2) return Res.error(404, "NOT_FOUND");
        String id = p[0] + "\u0000" + p[1];
        Rec rec = ws.records.get(id);
        if (r.method.equals("GET")) {
            byte[] bytes = ws.files.get(id);
            if (bytes == null) return Res.error(rec == null || rec.deleted ? 404 : 410, "FILE_MISSING");
            return Res.bytes(200, "application/octet-stream", bytes);
        }
        if (rec == null || rec.deleted) return Res.error(404, "RECORD_NOT_FOUND");
        if (p.length == 3 && p[2].equals("missing") && r.method.equals("POST")) {
            if (!Objects.equals(rec.file, "STORED")) { rec.file = "MISSING"; rec.seq = ++ws.seq; }
            return Res.json(200, Json.map("ok", true));
        }
        if (r.method.equals("PUT")) {
            if (r.body.length == 0) return Res.error(400, "EMPTY_FILE");
            ws.files.put(id, r.body);
            rec.file = "STORED";
            // The new seq lets the other devices see that the file is there.
            rec.seq = ++ws.seq;
            return Res.json(200, Json.map("ok", true, "size", r.body.length));
        }
        return Res.error(405, "METHOD_NOT_ALLOWED");
    }
}
