/*
 * Answers the licence API host from fixed data held in this class, with no database. catalog()
 * builds the plan list afresh on each call, and planOf finds a plan by code in it. orders() checks
 * a new order's fields in a fixed order (licence key, terms, terms version, plan, referral,
 * promotion), then stores the order in ORDERS under the next ord- number; status() reads that
 * order back. The amount comes from the plan's ANNUAL price: BASE at 2,400,000 gives 2,160,000 in
 * cash or 1,200,000 as an instalment. Posted locations go into LOCATIONS, which locationsFor
 * filters by licence key.
 */
package ir.dordabex.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shop and server-message stand-in on api.licensing.example: the plan catalogue, orders and their
 * status, the payment page, terms of use, garage messages and the workshop location. Catalogue,
 * terms and messages are this file's own data. The payment stand-in takes no payment: nothing here marks
 * an order paid, so it stays PENDING. Every licence-bound call (renew, upgrade quote,
 * instalment, infra fee, licence actions, receipt, an order on an existing key) is refused with
 * LICENSE_NOT_FOUND, as the licence stand-in knows no licence. Errors use {"detail": CODE}.
 */
public final class PurchaseArea implements StubServer.Area {

    static final String TERMS_VERSION = "1403-12";
    public static final String DIRECT_SALE_CODE = "DS-100";

    private static final Map<String, Map<String, Object>> ORDERS = new LinkedHashMap<>();
    private static final List<Map<String, Object>> LOCATIONS = new ArrayList<>();
    private static int nextOrder = 1;

    @Override public void register(StubServer s) {
        String h = StubServer.API;
        s.route(h, "/catalog", r -> StubServer.Res.json(200, catalog()));
        s.route(h, "/app/orders", this::orders);
        s.route(h, "/pay/", this::payPage);
        s.route(h, "/app/terms", this::terms);
        s.route(h, "/app/messages", this::messages);
        s.route(h, "/app/location", this::location);
        for (String p : new String[] {"/app/renew", "/app/upgrade-quote", "/app/pay-installment",
                "/app/infra-fee", "/app/license-actions", "/app/receipt/"})
            s.route(h, p, r -> err(404, "LICENSE_NOT_FOUND"));
    }

    /** Locations received for a licence key, in arrival order. */
    public static synchronized List<Map<String, Object>> locationsFor(String licenseKey) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : LOCATIONS) if (licenseKey.equals(m.get("license_key"))) l.add(m);
        return l;
    }

    private static StubServer.Res err(int status, String code) {
        return StubServer.Res.json(status, Json.map("detail", code));
    }

    // ── catalogue ────────────────────────────────────────────────────────────

    static Map<String, Object> catalog() {
        return Json.map(
            "cash_discount_percent", 10,
            "direct_sale_code", DIRECT_SALE_CODE,
            "infra_fee", Json.map("amount_toman", 1_200_000),
            "plans", Arrays.asList(
                plan("FREE", "نسخه رایگان", "آشنایی با برنامه روی یک گوشی", 0, 0,
                    Json.map("max_intakes", "5", "max_devices", "1")),
                plan("BASE", "پایه", "مشتری، خودرو، نوبت و پذیرش", 2_400_000, 7_200_000,
                    Json.map("advanced_reports", "true", "caller_id", "false", "invoice", "false",
                        "max_devices", "1", "max_users", "1")),
                plan("PROFESSIONAL", "حرفه‌ای", "همه‌ی امکانات روی یک گوشی", 4_800_000, 14_400_000,
                    Json.map("advanced_reports", "true", "auto_periodic_service", "true", "caller_id", "true",
                        "invoice", "true", "diag_bank", "true", "repair_ops", "true", "ai_assistant", "true",
                        "max_devices", "1", "max_users", "1")),
                plan("GROUP", "گروهی", "امکانات حرفه‌ای برای چند نفر با اطلاعات مشترک", 9_600_000, 28_800_000,
                    Json.map("advanced_reports", "true", "auto_periodic_service", "true", "caller_id", "true",
                        "invoice", "true", "diag_bank", "true", "repair_ops", "true", "ai_assistant", "true",
                        "multi_user", "true", "max_devices", "5", "max_users", "5"))));
    }

    private static Map<String, Object> plan(String code, String name, String description, long annual,
                                            long perpetual, Map<String, Object> entitlements) {
        return Json.map("code", code, "name", name, "description", description,
            "prices", Json.map("ANNUAL", annual, "PERPETUAL", perpetual), "entitlements", entitlements);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> planOf(String code) {
        for (Object p : (List<Object>) catalog().get("plans")) {
            Map<String, Object> m = (Map<String, Object>) p;
            if (m.get("code").equals(code)) return m;
        }
        return null;
    }

    // ── orders and the payment page ──────────────────────────────────────────

    private StubServer.Res orders(StubServer.Req r) {
        String[] rest = r.rest("/app/orders/");
        if (rest.length == 2 && rest[1].equals("status") && r.method.equals("GET")) return status(rest[0]);
        if (!r.path.equals("/app/orders") || !r.method.equals("POST")) return err(404, "NOT_FOUND");
        Map<String, Object> b = r.json();
        // An order on an existing key (upgrade) needs that licence, which the stand-in never knows.
        if (!str(b, "current_license_key").isEmpty() || !str(b, "license_key").isEmpty())
            return err(404, "LICENSE_NOT_FOUND");
        if (!Boolean.TRUE.equals(b.get("terms_accepted"))) return err(400, "TERMS_REQUIRED");
        if (!TERMS_VERSION.equals(str(b, "terms_version"))) return err(409, "TERMS_VERSION_MISMATCH");
        Map<String, Object> plan = planOf(str(b, "plan_code"));
        if (plan == null || plan.get("code").equals("FREE")) return err(400, "PLAN_NOT_FOUND");
        String referral = str(b, "referral_code");
        if (referral.isEmpty()) return err(400, "REFERRAL_CODE_REQUIRED");
        if (!referral.equals(DIRECT_SALE_CODE)) return err(400, "REFERRAL_CODE_INVALID");
        if (!str(b, "promotion_code").isEmpty()) return err(404, "PROMOTION_NOT_FOUND");

        @SuppressWarnings("unchecked")
        long annual = ((Number) ((Map<String, Object>) plan.get("prices")).get("ANNUAL")).longValue();
        // Cash pays the discounted price; an instalment plan pays half today.
        long amount = "INSTALLMENT".equals(str(b, "payment_mode")) ? annual / 2 : annual - annual * 10 / 100;
        synchronized (PurchaseArea.class) {
            String id = "ord-" + nextOrder++;
            Map<String, Object> o = Json.map("order_id", id, "status", "PENDING", "license_key", null,
                "plan_code", plan.get("code"), "amount_toman", amount);
            ORDERS.put(id, o);
            return StubServer.Res.json(200, Json.map("order_id", id, "status", "PENDING",
                "amount_toman", amount, "checkout_url", "https://" + StubServer.API + "/pay/" + id));
        }
    }

    private static synchronized StubServer.Res status(String id) {
        Map<String, Object> o = ORDERS.get(id);
        if (o == null) return err(404, "ORDER_NOT_FOUND");
        return StubServer.Res.json(200, Json.map("order_id", id, "status", o.get("status"),
            "license_key", o.get("license_key")));
    }

    /** The checkout page the browser opens: it takes no payment and links back to the app. */
    private StubServer.Res payPage(StubServer.Req r) {
        String[] rest = r.rest("/pay/");
        String id = rest.length > 0 ? rest[0] : "";
        String html = "<!doctype html><html lang=\"fa\" dir=\"rtl\"><meta charset=\"utf-8\">"
            + "<p>درگاه پرداخت آزمایشی: پرداختی انجام نمی‌شود و سفارش " + id.replaceAll("[^A-Za-z0-9-]", "")
            + " پرداخت‌نشده می‌ماند.</p><p><a href=\"customermanager://payment-return\">بازگشت به برنامه</a></p></html>";
        return StubServer.Res.bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ── terms ────────────────────────────────────────────────────────────────

    private StubServer.Res terms(StubServer.Req r) {
        if (r.path.equals("/app/terms/accept") && r.method.equals("POST")) {
            Map<String, Object> b = r.json();
            if (str(b, "license_key").isEmpty()) return err(400, "LICENSE_KEY_REQUIRED");
            if (!TERMS_VERSION.equals(str(b, "terms_version"))) return err(409, "TERMS_VERSION_MISMATCH");
            return StubServer.Res.json(200, Json.map("accepted", true, "terms_version", TERMS_VERSION));
        }
        if (!r.path.equals("/app/terms")) return err(404, "NOT_FOUND");
        return StubServer.Res.json(200, Json.map(
            "version", TERMS_VERSION,
            "summary", Arrays.asList(
                "اشتراک برای یک تعمیرگاه است و کلید لایسنس آن نباید به دیگران داده شود",
                "اطلاعات مشتریان روی گوشی شما می‌ماند و مسئولیت نگهداری و پشتیبان‌گیری آن با شماست",
                "پرداخت قطعی است و بازگشت وجه به‌خاطر انصراف پیش‌بینی نشده است"),
            "full", "شرایط استفاده (نسخه " + TERMS_VERSION + ")\n\n"
                + "۱. اشتراک برای یک تعمیرگاه صادر می‌شود و روی تعداد گوشی‌های پلن فعال است.\n"
                + "۲. کلید لایسنس را به دیگران ندهید؛ دستگاه‌ها را از صفحه‌ی «اشتراک ← دستگاه‌ها» مدیریت کنید.\n"
                + "۳. اطلاعات مشتریان روی گوشی شما نگهداری می‌شود؛ پشتیبان‌گیری منظم با شماست.\n"
                + "۴. پرداخت قطعی است و بازگشت وجه به‌خاطر انصراف پیش‌بینی نشده است."));
    }

    // ── garage messages ──────────────────────────────────────────────────────

    private StubServer.Res messages(StubServer.Req r) {
        List<Object> out = new ArrayList<>();
        // Promotional messages only go to devices that still take them.
        if (!"0".equals(r.query.get("promo")))
            out.add(Json.map("id", "promo-1", "kind", "PROMO", "severity", "INFO",
                "title", "تخفیف روغن موتور", "body", "این هفته روغن موتور با ۱۵٪ تخفیف از پخش همکار.",
                "sponsor_name", "پخش قطعات نمونه"));
        out.add(Json.map("id", "sys-1", "kind", "SYSTEM", "severity", "INFO",
            "title", "به‌روزرسانی سرور", "body", "سرور لایسنس جمعه ساعت ۲ تا ۳ بامداد به‌روزرسانی می‌شود."));
        return StubServer.Res.json(200, Json.map("messages", out));
    }

    // ── workshop location ────────────────────────────────────────────────────

    private StubServer.Res location(StubServer.Req r) {
        if (!r.method.equals("POST")) return err(405, "METHOD_NOT_ALLOWED");
        Map<String, Object> b = r.json();
        if (str(b, "license_key").isEmpty()) return err(400, "LICENSE_KEY_REQUIRED");
        if (!(b.get("latitude") instanceof Number) || !(b.get("longitude") instanceof Number))
            return err(400, "LOCATION_REQUIRED");
        synchronized (PurchaseArea.class) { LOCATIONS.add(b); }
        return StubServer.Res.json(200, Json.map("ok", true));
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v).trim();
    }
}
