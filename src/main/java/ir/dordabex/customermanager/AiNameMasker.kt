package ir.dordabex.customermanager

/**
 * اسم، شماره و پلاک را در متن با توکن جایگزین می‌کند و نگاشت توکن به متن اصلی را نگه می‌دارد
 * تا بعداً بتوان آن را برگرداند.
 *
 * تطبیق روی متن نرمال‌شده انجام می‌شود و برای هر نویسهٔ متن نرمال، شاخص نویسهٔ متناظرش در متن
 * خام نگه داشته می‌شود تا برش و جایگزینی روی متن خام درست انجام شود.
 */
class AiNameMasker(directory: Directory) {

    data class Directory(
        val names: List<String>,
        val phones: List<String> = emptyList(),
        val plates: List<String> = emptyList()
    )

    private enum class Kind(val label: String) { NAME(""), PHONE(""), PLATE("") }

    private class Candidate(val norm: String, val kind: Kind, val canon: String = norm)

    private data class Span(val start: Int, val end: Int, val kind: Kind, val canon: String? = null)

    private val knownPhones: Set<String>

    private val tokenByKey = LinkedHashMap<String, String>()  // "KIND:کلید" → توکن
    private val textByToken = LinkedHashMap<String, String>() // توکن → متن واقعی
    private val counters = HashMap<Kind, Int>()
    private val fullNames: List<Candidate>
    private val partWords: Set<String>
    // واژه‌هایی که فقط وقتی پس از لقب بیایند اسم حساب می‌شوند.
    private val honorificWords: Set<String>

    val tokens: Map<String, String> get() = textByToken

    init {
        val phoneEntries = directory.phones.map { phoneKey(it) }.filter { it.length >= 7 }
        knownPhones = phoneEntries.toSet()
        val nameEntries = directory.names.map { norm(it) }
            .filter { isUsableName(it) }
            .distinct()
        // اسم تک‌کلمه‌ای که واژهٔ عمومی هم هست کنار گذاشته می‌شود.
        val names = nameEntries.filter { it.contains(' ') || it !in COMMON_WORDS }
        // نگارش وارونهٔ اسم‌های دوکلمه‌ای به همان اسم اصلی نگاشته می‌شود.
        val reversed = names.mapNotNull { n ->
            val parts = n.split(' ')
            if (parts.size == 2 && parts[0] != parts[1]) Candidate("${parts[1]} ${parts[0]}", Kind.NAME, n) else null
        }
        val plates = directory.plates.map { norm(it) }.filter { it.length >= 5 }

        fullNames = (names.map { Candidate(it, Kind.NAME) } + reversed +
            plates.map { Candidate(it, Kind.PLATE) })
            .distinctBy { it.kind to it.norm }
            .sortedByDescending { it.norm.length }   // بلندترین اول تا «محمد حسین» بر «محمد» سبقت بگیرد
        // بخش‌های اسم‌های چندکلمه‌ای
        val parts = nameEntries.filter { it.contains(' ') }
            .flatMap { it.split(' ') }
            .filter { it.length >= 3 && it !in COMMON_WORDS && it !in STOP_NAMES }
        partWords = parts.toSet()
        honorificWords = (parts + nameEntries.filter { !it.contains(' ') }).toSet()
    }

    companion object {
        private val TOKEN = Regex("")
        private val STOP_NAMES = setOf(
            "",
            "", "",
            "", "", "",
            "", "", ""
        )
        private val COMMON_WORDS = setOf(
            "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "",
            "", "",
            "", "", "",
            "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "", "", ""
        )
        private val WORD = Regex("")
        private val PLATE_PATTERN = Regex("")
        // پلاک با ترتیب وارونه
        private val PLATE_REVERSED = Regex("")
        // دست‌کم هفت رقم که بینشان فاصله، پرانتز یا خط تیره می‌تواند بیاید
        private val DIGIT_RUN = Regex("""\+?\(?[0-9](?:[ ()-]*[0-9]){6,}""")
        private val HONORIFIC = Regex("")

        /** توکن‌ها را با متن واقعی‌شان جایگزین می‌کند؛ توکن ناشناخته دست نمی‌خورد. */
        fun unmaskWith(text: String, tokens: Map<String, String>): String {
            if (tokens.isEmpty() || !text.contains('@')) return text
            return TOKEN.replace(text) { m ->
                val number = PersianDateUtils.toEnglishDigits(m.groupValues[2])
                tokens["@" + m.groupValues[1] + number] ?: m.value
            }
        }

        /** توکن‌های باقی‌مانده را با عبارتی خنثی جایگزین می‌کند. */
        fun neutralizeTokens(text: String): String {
            if (!text.contains('@')) return text
            return TOKEN.replace(text) { m ->
                val label = m.groupValues[1]
                if (label == "") ""
                else if (label == "") "شماره نامشخص"
                else "پلاک نامشخص"
            }
        }

        fun hasTokens(text: String): Boolean = TOKEN.containsMatchIn(text)

        private fun isUsableName(n: String): Boolean {
            if (n.length < 3 || n in STOP_NAMES) return false
            return n.any { it.isLetter() } && !n.all { it.isDigit() || it == ' ' }
        }

        private fun isBoundary(s: String, i: Int): Boolean =
            i < 0 || i >= s.length || !s[i].isLetterOrDigit()

        fun norm(s: String): String = Normalized.of(s).text.trim()
    }

    /** اسم، شماره و پلاک‌های متن را با توکن جایگزین می‌کند. */
    fun mask(text: String): String {
        if (text.isBlank()) return text
        val n = Normalized.of(text)
        val candidates = ArrayList<Span>()

        PLATE_PATTERN.findAll(n.text).forEach {
            candidates += Span(it.range.first, it.range.last + 1, Kind.PLATE)
        }

        DIGIT_RUN.findAll(n.text).forEach {
            val digits = it.value.filter { c -> c.isDigit() }
            val isIranPhone = digits.length >= 10 &&
                (digits.startsWith("0") || digits.startsWith("98") ||
                    // شمارهٔ ده‌رقمی بدون صفر اول
                    (digits.length == 10 && digits.startsWith("9")))
            if (isIranPhone || phoneKey(digits) in knownPhones)
                candidates += Span(it.range.first, it.range.last + 1, Kind.PHONE)
        }

        PLATE_REVERSED.findAll(n.text).forEach {
            candidates += Span(it.range.first, it.range.last + 1, Kind.PLATE)
        }

        for (cand in fullNames) {
            var from = 0
            while (true) {
                val idx = n.text.indexOf(cand.norm, from)
                if (idx < 0) break
                val end = idx + cand.norm.length
                if (isBoundary(n.text, idx - 1) && isBoundary(n.text, end))
                    candidates += Span(idx, end, cand.kind, cand.canon)
                from = idx + 1
            }
        }

        // بخش‌های تکی اسم‌های چندکلمه‌ای
        if (partWords.isNotEmpty()) WORD.findAll(n.text).forEach { wm ->
            val w = wm.value
            if (w in partWords)
                candidates += Span(wm.range.first, wm.range.last + 1, Kind.NAME)
        }

        // اسم تک‌کلمه‌ای فقط وقتی پس از لقب بیاید
        if (honorificWords.isNotEmpty()) {
            HONORIFIC.findAll(n.text).forEach { m ->
                val word = m.groupValues[2]
                if (word in honorificWords) {
                    val g = m.groups[2]!!
                    candidates += Span(g.range.first, g.range.first + word.length, Kind.NAME)
                }
            }
        }

        if (candidates.isEmpty()) return text   // چیزی برای مخفی‌سازی نیست

        // هم‌پوشانی: طولانی‌ترین بُرد برنده شود
        val accepted = ArrayList<Span>()
        for (span in candidates.sortedWith(
            compareByDescending<Span> { it.end - it.start }.thenBy { it.start }))
            if (accepted.none { it.start < span.end && span.start < it.end }) accepted += span

        val spans = accepted.sortedBy { it.start }
        val replacements = spans.map { span ->
            val rawStart = n.origin[span.start]
            val rawEnd = n.origin[span.end - 1] + 1
            val rawToken = text.substring(rawStart, rawEnd)
            val key = span.kind.name + ":" + keyOf(span.canon ?: n.text.substring(span.start, span.end), span.kind)
            val placeholder = tokenByKey.getOrPut(key) {
                val idx = (counters[span.kind] ?: 0) + 1
                counters[span.kind] = idx
                val token = "@${span.kind.label}$idx"
                textByToken[token] = rawToken.trim()
                token
            }
            Triple(rawStart, rawEnd, placeholder)
        }
        val sb = StringBuilder(text)
        for ((rs, re, ph) in replacements.asReversed()) sb.replace(rs, re, ph)
        return sb.toString()
    }

    /** توکن‌ها را به متن اصلی برمی‌گرداند؛ توکن ناشناخته دست نمی‌خورد. */
    fun unmask(text: String): String = unmaskWith(text, textByToken)

    /** پاکسازی برای پاسخی که مستقیماً به کاربر نشان داده می‌شود. */
    fun unmaskForDisplay(text: String): String = neutralizeTokens(unmask(text))

    /** کلید یکتا: نام همان‌طور که هست، شماره بدون ۰/۹۸، پلاک فقط با حرف و رقم. */
    private fun keyOf(canon: String, kind: Kind) = when (kind) {
        Kind.NAME -> canon
        Kind.PHONE -> phoneKey(canon)
        Kind.PLATE -> canon.filter { it.isLetterOrDigit() }
    }

    /** ارقام شماره بدون پیشوند ۹۸ یا ۰. */
    private fun phoneKey(s: String): String {
        val d = Normalized.of(s).text.filter { it in '0'..'9' }
        return when {
            d.startsWith("98") && d.length >= 12 -> d.drop(2)
            d.startsWith("0") -> d.drop(1)
            else -> d
        }
    }

    /** نرمال‌سازی + نگاشت شاخص نرمال → شاخص خام (برای برش و جایگزینی دقیق). */
    private class Normalized(val text: String, val origin: IntArray) {
        companion object {
            fun of(s: String): Normalized {
                val sb = StringBuilder(s.length)
                val map = ArrayList<Int>(s.length)
                fun emit(c: Char, i: Int) { sb.append(c); map += i }
                for (i in s.indices) {
                    var c = s[i]
                    when (c.code) {
                        1610, 1609 -> c = 'ی'   // ي ى → ی
                        1603 -> c = 'ک'         // ك → ک
                        1577 -> c = 'ه'         // ة → ه
                        1571, 1573 -> c = 'ا'   // أ إ → ا
                        in 1632..1641 -> c = (c.code - 1584).toChar()   // ارقام عربی
                        in 1776..1785 -> c = (c.code - 1728).toChar()   // ارقام فارسی
                        0x200C, 0x200F, 0x200E -> c = ' '   // ZWNJ/RLM/LRM → فاصله
                        9, 10, 13, 0x00A0 -> c = ' '
                    }
                    if (c.code in 0x064B..0x065F || c.code == 0x0670 || c.code == 0x0640) continue // اعراب/تشدید/کشیده
                    if (c == ' ' && (sb.isEmpty() || sb.last() == ' ')) continue               // فاصلهٔ چندگانه
                    emit(c.lowercaseChar(), i)
                }
                return Normalized(sb.toString(), map.toIntArray())
            }
        }
    }
}
