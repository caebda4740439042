package ir.dordabex.customermanager

/** متن دعوت برای اشتراک‌گذاری برنامه؛ لینک دانلود و نشانی سایت داخل متن آمده است. */
object InviteText {
    const val CHOOSER_TITLE = "معرفی برنامه با…"
    const val DOWNLOAD_URL = "https://download.garage.example/garageos/GarageOS.apk"
    const val SITE_URL = "https://garage.example"

    /**
     * Built from the URL constants; each URL follows its own label on a separate line.
     */
    val TEXT = "سلام! من برای مدیریت تعمیرگاه خودرو از «نرم‌افزار مدیریت تعمیرگاه» نمونه‌سافت استفاده می‌کنم: " +
        "پذیرش خودرو، سوابق، نوبت‌دهی و پیامک یادآوری به مشتری، همه روی گوشی. " +
        "نسخه‌ی رایگانش را امتحان کن.\n" +
        "دانلود: $DOWNLOAD_URL\n" +
        "سایت: $SITE_URL"
}
