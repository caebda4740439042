package ir.dordabex.stub;

import ir.dordabex.stub.StubServer.Req;
import ir.dordabex.stub.StubServer.Res;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

/**
 * Update host (updates.example/app/): the update manifest latest.json, the APK it names (made here:
 * APK-sized bytes from a fixed seed, with their real sha256), the same file as the site's
 * GarageOS.apk, the FAQ document faq.json and the AI-service registry ai_services.json.
 *
 * Tests choose the published release with POST https://updates.example/_stub/release and a JSON body
 * {versionCode, versionName, minSupportedVersionCode, sha256?}; a given sha256 replaces the real one
 * (a manifest that no longer matches its file). The answer is the manifest now served.
 */
final class UpdateArea implements StubServer.Area {

    static final String HOST = "updates.example";
    static final int APK_SIZE = 12 * 1024 * 1024;

    private static byte[] apk;
    private static String apkSha;

    private int versionCode = 87;
    private String versionName = "12.55";
    private int minSupported = 80;
    private String shaOverride = null;

    @Override public void register(StubServer s) {
        s.route(HOST, "/app/", this::app);
        s.route(HOST, "/_stub/release", this::release);
    }

    private static synchronized byte[] apk() throws Exception {
        if (apk == null) {
            byte[] b = new byte[APK_SIZE];
            // Only the first four bytes follow the zip format and the rest is seeded random data,
            // so the file has a release's size and a matching sha256 but, unlike a real APK, is
            // not a readable archive and cannot be installed.
            new Random(20260101L).nextBytes(b);
            // A zip's local-file magic at the start, as an APK has.
            b[0] = 'P'; b[1] = 'K'; b[2] = 3; b[3] = 4;
            apkSha = hex(MessageDigest.getInstance("SHA-256").digest(b));
            apk = b;
        }
        return apk;
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String apkFile() { return "GarageOS-" + versionName + ".apk"; }

    private synchronized Map<String, Object> manifest() throws Exception {
        apk();
        return Json.map(
            "versionCode", versionCode,
            "versionName", versionName,
            "minSupportedVersionCode", minSupported,
            "apkFile", apkFile(),
            "sha256", shaOverride != null ? shaOverride : apkSha,
            "sizeBytes", (long) APK_SIZE,
            "notes", Arrays.asList("نوبت\u200cدهی سریع\u200cتر از داشبورد", "رفع چند اشکال در پشتیبان\u200cگیری"));
    }

    private synchronized Res release(Req r) throws Exception {
        if (!r.method.equals("POST")) return Res.error(405, "METHOD_NOT_ALLOWED");
        Map<String, Object> b = r.json();
        versionCode = ((Number) b.getOrDefault("versionCode", versionCode)).intValue();
        versionName = String.valueOf(b.getOrDefault("versionName", versionName));
        minSupported = ((Number) b.getOrDefault("minSupportedVersionCode", minSupported)).intValue();
        Object sha = b.get("sha256");
        shaOverride = sha == null ? null : String.valueOf(sha);
        return Res.json(200, manifest());
    }

    private Res app(Req r) throws Exception {
        String name = r.path.substring("/app/".length());
        if (name.equals("latest.json")) return Res.json(200, manifest());
        if (name.equals("faq.json")) return Res.json(200, faq());
        if (name.equals("ai_services.json")) return Res.json(200, aiServices());
        synchronized (this) {
            if (name.equals(apkFile()) || name.equals("GarageOS.apk"))
                return Res.bytes(200, "application/vnd.android.package-archive", apk());
        }
        return Res.json(404, Json.map("detail", "NOT_FOUND"));
    }

    /** FaqRules' schema 1: version, updated, groups of {title, items of {q, a}}. */
    private static Map<String, Object> faq() {
        return Json.map(
            "schema", 1,
            "version", 3,
            "updated", "1405/09/20",
            "groups", Arrays.asList(
                Json.map("title", "پشتیبان\u200cگیری", "items", Arrays.asList(
                    Json.map("q", "پشتیبان خودکار کجا ذخیره می\u200cشود؟",
                        "a", "هر بار که برنامه را می\u200cبندید، یک پشتیبان در حافظه\u200cی برنامه و اگر پوشه\u200cی دائمی انتخاب کرده باشید، در همان پوشه ذخیره می\u200cشود."),
                    Json.map("q", "چطور اطلاعات را به گوشی تازه ببرم؟",
                        "a", "در تنظیمات «ساخت فایل پشتیبان» را بزنید، فایل را به گوشی تازه بفرستید و آنجا «بازیابی پشتیبان» را بزنید."))),
                Json.map("title", "به\u200cروزرسانی", "items", Arrays.asList(
                    Json.map("q", "با به\u200cروزرسانی اطلاعاتم پاک می\u200cشود؟",
                        "a", "نه. پیش از نصب، پشتیبان خودکار گرفته می\u200cشود و نسخه\u200cی تازه روی همان اطلاعات نصب می\u200cشود.")))));
    }

    /** AiServiceConfig's registry, version 1. */
    private static Map<String, Object> aiServices() {
        return Json.map(
            "version", 1,
            "updated", "2026-12-01",
            "services", Json.map(
                "groq", Json.map("defaultModel", "llama-3.3-70b-versatile",
                    "suggestedModels", Arrays.asList("llama-3.3-70b-versatile", "llama-3.1-8b-instant")),
                "openai", Json.map("defaultModel", "gpt-4o-mini",
                    "suggestedModels", Arrays.asList("gpt-4o-mini", "gpt-4o")),
                "anthropic", Json.map("defaultModel", "claude-3-5-haiku-latest",
                    "suggestedModels", Arrays.asList("claude-3-5-haiku-latest", "claude-3-5-sonnet-latest")),
                "gemini", Json.map("defaultModel", "gemini-2.0-flash",
                    "suggestedModels", Arrays.asList("gemini-2.0-flash", "gemini-1.5-flash")),
                "deepseek", Json.map("defaultModel", "deepseek-chat",
                    "suggestedModels", Arrays.asList("deepseek-chat"))));
    }
}
