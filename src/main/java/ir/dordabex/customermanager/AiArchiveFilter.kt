package ir.dordabex.customermanager

/**
 * Hides a customer's financial info from limited staff in archived AI conversation
 * entries: assistant messages that mention money, or carry finance cards, are replaced.
 */
object AiArchiveFilter {

    /** Replacement text for a risky assistant message. */
    const val HIDDEN_TEXT =
        "این پاسخ شامل اطلاعات مالی بود و برای نقش فعلی شما نمایش داده نمی‌شود."

    private const val MONEY_WORD = "تومان"

    /** Card tools whose output is financial by definition. */
    private val FINANCE_TOOLS = setOf("revenue", "avg_invoice", "revenue_breakdown")

    /** Denied cards never count as finance cards. */
    fun isFinanceCard(c: AiCard): Boolean {
        // A denied card is never treated as financial, even when its text mentions money.
        if (c.denied) return false
        if (c.tool in FINANCE_TOOLS) return true
        if (c.chart?.money == true) return true
        // Every text field of the card is checked, including all row cells. Null fields are
        // skipped, and rows with no modelCells count as having none.
        return sequenceOf(c.title, c.subtitle, c.headline)
            .plus(c.columns).plus(c.notes).plus(c.localNotes)
            .plus(c.rows.asSequence().flatMap { (it.cells + (it.modelCells ?: emptyList())).asSequence() })
            .any { it != null && it.contains(MONEY_WORD) }
    }

    /** A stored assistant message is risky when its TEXT or any of its cards show money. */
    fun hideForLimited(role: String, content: String, cards: List<AiCard>): Boolean {
        // Only assistant messages are ever hidden. User messages stay as typed, even when they
        // mention money.
        if (role != "assistant") return false
        if (content.contains(MONEY_WORD)) return true
        return cards.any(::isFinanceCard)
    }

    /** Applies the full rule to a whole archive for a role; unlimited keeps it as is. */
    fun forRole(
        entries: List<AiConversation.Entry>,
        limited: Boolean,
        cardsOf: (String?) -> List<AiCard>,
    ): List<AiConversation.Entry> =
        if (!limited) entries
        else entries.map {
            if (hideForLimited(it.role, it.content, cardsOf(it.cardsJson)))
                // Dropping cardsJson as well stops the hidden entry's cards from still being
                // rendered.
                it.copy(content = HIDDEN_TEXT, cardsJson = null) else it
        }
}
