/*
 * Animates card presses and counter text using Android property animators, holding no state of its
 * own. A card's touch listener drives matching scale and elevation animations, while a counter
 * runs from its current number to a new one.
 */
package ir.dordabex.customermanager

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

object UiAnimations {

    /** Attach a subtle press animation (scale ~0.96 + lift) to a MaterialCardView. */
    fun applyPressAnimation(card: MaterialCardView, restingElevation: Float = card.cardElevation) {
        card.setOnTouchListener { view, event ->
            when (event.action) {
                // Pressing shrinks the card and raises its elevation by 10 above the resting
                // value; release or cancel restores both.
                MotionEvent.ACTION_DOWN -> animateCard(view, card, 0.96f, restingElevation + 10f)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    animateCard(view, card, 1.0f, restingElevation)
            }
            // Returning false leaves the event unconsumed, so the card's normal click handling
            // still runs.
            false
        }
    }

    private fun animateCard(view: View, card: MaterialCardView, scale: Float, elevation: Float) {
        view.animate()
            .scaleX(scale).scaleY(scale)
            .setDuration(140)
            .setInterpolator(DecelerateInterpolator())
            .start()

        // Starting from the current elevation lets a release mid-press animate back from wherever
        // the lift had reached.
        ValueAnimator.ofFloat(card.cardElevation, elevation).apply {
            duration = 140
            addUpdateListener { card.cardElevation = it.animatedValue as Float }
            start()
        }
    }

    /** Smoothly count a TextView from its current integer value to [newValue]. */
    fun animateCount(textView: TextView, newValue: Int) {
        // Text that is not an integer, such as an empty string, counts up from 0.
        val current = textView.text.toString().toIntOrNull() ?: 0
        // Equal values skip the animator, but the text is still rewritten, so "007" becomes "7".
        if (current == newValue) {
            textView.text = newValue.toString()
            return
        }
        ValueAnimator.ofInt(current, newValue).apply {
            duration = 450
            interpolator = DecelerateInterpolator()
            addUpdateListener { textView.text = it.animatedValue.toString() }
            start()
        }
    }
}
