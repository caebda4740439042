/*
 * Wires a card so that tapping it toggles a details view, turns the chevron to 180 degrees when
 * open and 0 when closed, and updates the card's content description.
 */
package ir.dordabex.customermanager

import android.view.View
import android.widget.ImageView

/**
 * ‎سرلوحهٔ جمع‌شونده: لمس کارت جزئیات را باز/بسته می‌کند، شورون 180 درجه
 * می‌چرخد و برچسب دسترسی‌پذیری به‌روز می‌شود.
 */
object CollapsibleHeader {

    fun bind(
        card: View,
        details: View,
        chevron: ImageView,
        expanded: Boolean,
        onChange: (Boolean) -> Unit
    ) {
        // The state is applied once at bind time, so the views match the given state before any
        // tap.
        apply(card, details, chevron, expanded)
        card.setOnClickListener {
            // The next state comes from the current visibility, not from the initial flag, and
            // onChange passes it to the caller.
            val willExpand = details.visibility != View.VISIBLE
            apply(card, details, chevron, willExpand)
            onChange(willExpand)
        }
    }

    private fun apply(
        card: View,
        details: View,
        chevron: ImageView,
        expanded: Boolean
    ) {
        details.visibility = if (expanded) View.VISIBLE else View.GONE
        chevron.rotation = if (expanded) 180f else 0f
        card.contentDescription = if (expanded) "جزئیات باز است؛ برای بستن لمس کنید"
                                  else "برای دیدن جزئیات لمس کنید"
    }
}
