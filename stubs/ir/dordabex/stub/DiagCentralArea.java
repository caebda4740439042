package ir.dordabex.stub;

import ir.dordabex.stub.StubServer.Req;
import ir.dordabex.stub.StubServer.Res;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The central diag bank on api.licensing.example (CentralClient in the app): workshops suggest
 * vehicles with their diag codes, see each other's suggestions and vote on them after trying them.
 *
 *   GET  /app/diag-central?since=REV&amp;license_key=..&amp;device_fingerprint=..
 *        records changed after REV, oldest first, a page at a time: {records, next, has_more}
 *   POST /app/diag-central/suggest   {license_key?, device_fingerprint, brand, common_name, model,
 *        diag_name, diag_code, diag_device, description, source_ref} → {id, status}
 *   POST /app/diag-central/{id}/vote {license_key?, device_fingerprint, vote: UP|DOWN, tried}
 *        → {id, status, up, down}
 *
 * A workshop is known by its licence key, or by its device when it sends none; "mine" and
 * "my_vote" are answered for the asking workshop. A new suggestion is COMMUNITY (others see it as
 * unverified); it becomes VERIFIED once several workshops said it was right
 * ({@value #VERIFY_UPS} UP votes, more UP than DOWN). Suggestions and votes are kept in memory for
 * the run. Errors use {"detail": {"code": CODE}}, the codes the app explains (CentralRules).
 */
public final class DiagCentralArea implements StubServer.Area {

    static final String PATH = "/app/diag-central";
    static final int PAGE = 50;
    static final int VERIFY_UPS = 3;
    static final int DAILY_LIMIT = 20;

    private static final Pattern PHONE = Pattern.compile("(\\+?\\d[\\d\\s-]{6,}\\d)");
    private static final Pattern LINK = Pattern.compile("(?i)(https?://|www\\.|\\.(com|ir|net|org)\\b|@)");

    /** One central record, with the votes cast on it (workshop → UP/DOWN). */
    private static final class Rec {
        final String id, owner;
        final Map<String, String> f = new LinkedHashMap<>();
        final Map<String, String> votes = new LinkedHashMap<>();
        final LocalDate day;
        String status = "COMMUNITY";
        long rev;

        Rec(String id, String owner, LocalDate day) { this.id = id; this.owner = owner; this.day = day; }

        int count(String v) {
            int n = 0;
            for (String x : votes.values()) if (x.equals(v)) n++;
            return n;
        }
    }

    private static final Map<String, Rec> RECORDS = new LinkedHashMap<>();
    private static long rev = 0;
    private static int nextId = 1;

    @Override public void register(StubServer s) {
        s.route(StubServer.API, PATH, this::list);
        s.route(StubServer.API, PATH + "/", this::post);
    }

    private static Res err(int status, String code) { return Res.error(status, code); }

    /** The asking workshop: its licence key, else its device. */
    private static String who(String licenseKey, String device) {
        if (licenseKey != null && !licenseKey.isBlank()) return "lic:" + licenseKey;
        if (device != null && !device.isBlank()) return "dev:" + device;
        return null;
    }

    private static String str(Map<String, Object> b, String k) {
        Object v = b.get(k);
        return v == null ? "" : String.valueOf(v).trim();
    }

    /** The app's own normalisation of a field (CentralRules.normOne): digits, ی/ک, no spaces or separators. */
    static String norm(String v) {
        StringBuilder sb = new StringBuilder();
        for (char c : v.toCharArray()) {
            int fa = "۰۱۲۳۴۵۶۷۸۹".indexOf(c), ar = "٠١٢٣٤٥٦٧٨٩".indexOf(c);
            if (fa >= 0) c = (char) ('0' + fa);
            else if (ar >= 0) c = (char) ('0' + ar);
            if (c == 'ي') c = 'ی';
            if (c == 'ك') c = 'ک';
            if (Character.isWhitespace(c) || c == '\u200C' || "-_/\\.\u060C,()".indexOf(c) >= 0) continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    private static String key(Map<String, String> f) {
        return norm(f.get("common_name")) + "|" + norm(f.get("diag_name")) + "|"
            + norm(f.get("diag_code")) + "|" + norm(f.get("diag_device"));
    }

    private static Map<String, Object> view(Rec r, String who) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id);
        m.putAll(r.f);
        m.put("status", r.status);
        m.put("rev", r.rev);
        m.put("mine", r.owner.equals(who));
        m.put("up", r.count("UP"));
        m.put("down", r.count("DOWN"));
        m.put("my_vote", r.votes.get(who));
        return m;
    }

    private synchronized Res list(Req r) {
        if (!r.method.equals("GET")) return err(405, "METHOD_NOT_ALLOWED");
        if (!r.path.equals(PATH)) return Res.json(404, Json.map("detail", "NOT_FOUND"));
        String who = who(r.query.get("license_key"), r.query.get("device_fingerprint"));
        long since;
        try { since = Long.parseLong(r.query.getOrDefault("since", "0")); }
        catch (NumberFormatException e) { since = 0; }
        List<Rec> changed = new ArrayList<>();
        for (Rec x : RECORDS.values()) if (x.rev > since) changed.add(x);
        changed.sort((a, b) -> Long.compare(a.rev, b.rev));
        List<Map<String, Object>> page = new ArrayList<>();
        long next = since;
        for (Rec x : changed.subList(0, Math.min(PAGE, changed.size()))) {
            page.add(view(x, who));
            next = x.rev;
        }
        return Res.json(200, Json.map("records", page, "next", next, "has_more", changed.size() > PAGE));
    }

    private synchronized Res post(Req r) {
        if (!r.method.equals("POST")) return err(405, "METHOD_NOT_ALLOWED");
        Map<String, Object> b = r.json();
        String who = who(str(b, "license_key"), str(b, "device_fingerprint"));
        if (who == null) return err(400, "DEVICE_REQUIRED");
        String[] rest = r.rest(PATH + "/");
        if (rest.length == 1 && rest[0].equals("suggest")) return suggest(b, who);
        if (rest.length == 2 && rest[1].equals("vote")) return vote(rest[0], b, who);
        return Res.json(404, Json.map("detail", "NOT_FOUND"));
    }

    private Res suggest(Map<String, Object> b, String who) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : new String[] {"brand", "common_name", "model", "diag_name", "diag_code",
                "diag_device", "description", "source_ref"}) f.put(k, str(b, k));
        if (f.get("common_name").isEmpty() || f.get("diag_code").isEmpty()) return err(400, "DIAG_FIELDS_REQUIRED");
        for (String k : new String[] {"brand", "common_name", "model", "diag_name", "description"}) {
            String v = f.get(k);
            if (PHONE.matcher(v).find() || LINK.matcher(v).find()) return err(400, "CONTACT_INFO_NOT_ALLOWED");
        }
        String key = key(f);
        for (Rec x : RECORDS.values())
            if (!x.status.equals("GONE") && key(x.f).equals(key)) return err(409, "DIAG_DUPLICATE");
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Tehran"));
        int todays = 0;
        for (Rec x : RECORDS.values()) if (x.owner.equals(who) && x.day.equals(today)) todays++;
        if (todays >= DAILY_LIMIT) return err(429, "DIAG_DAILY_LIMIT");
        Rec rec = new Rec("dc-" + (nextId++), who, today);
        rec.f.putAll(f);
        rec.rev = ++rev;
        RECORDS.put(rec.id, rec);
        return Res.json(200, Json.map("id", rec.id, "status", rec.status));
    }

    private Res vote(String id, Map<String, Object> b, String who) {
        Rec rec = RECORDS.get(id);
        if (rec == null || rec.status.equals("GONE")) return err(404, "DIAG_NOT_FOUND");
        if (!Boolean.TRUE.equals(b.get("tried"))) return err(400, "TRIED_REQUIRED");
        if (rec.owner.equals(who)) return err(403, "OWN_RECORD");
        String v = str(b, "vote").toUpperCase();
        if (!v.equals("UP") && !v.equals("DOWN")) return err(400, "VOTE_INVALID");
        rec.votes.put(who, v);
        if (rec.status.equals("COMMUNITY") || rec.status.equals("VERIFIED")) {
            int up = rec.count("UP"), down = rec.count("DOWN");
            rec.status = up >= VERIFY_UPS && up > down ? "VERIFIED" : "COMMUNITY";
        }
        rec.rev = ++rev;
        return Res.json(200, Json.map("id", rec.id, "status", rec.status,
            "up", rec.count("UP"), "down", rec.count("DOWN")));
    }

    /** Test code only: the records as stored, with their votes (workshop → UP/DOWN). */
    public static synchronized List<Map<String, Object>> records() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Rec x : RECORDS.values()) {
            Map<String, Object> m = view(x, x.owner);
            m.put("owner", x.owner);
            m.put("votes", new LinkedHashMap<>(x.votes));
            l.add(m);
        }
        return l;
    }
}
