/*
 * Shows two fixed poster images in a ViewFlipper whose height is two thirds of its width, and
 * switches between them on horizontal swipes. onTouchEvent records the down point. On release it
 * picks a translation that slides in from the right or the left, then flips. The animating flag
 * blocks another flip until a runnable posted 230 ms later clears it and reports the shown index
 * through onSlideChanged.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.annotation.DrawableRes

class DashboardPosterSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewFlipper(context, attrs) {

    var onSlideChanged: ((Int) -> Unit)? = null

    private var downX = 0f
    private var downY = 0f
    /**
     * A swipe must travel horizontally at least the larger of this system touch slop and
     * swipeThreshold, both in pixels.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val swipeThreshold = 32f
    /**
     * True from an accepted swipe until the delayed runnable runs; a new ACTION_DOWN or an
     * ACTION_CANCEL also clears it.
     */
    private var animating = false

    init {
        isClickable = true
        clipChildren = true
        clipToPadding = true

        addPoster(R.drawable.dashboard_poster_1, "پوستر تعمیرگاه")
        addPoster(R.drawable.dashboard_poster_2, "پوستر تعمیرگاه")

        // Start on the first poster. showNext and showPrevious wrap around, so with two children
        // each swipe alternates between them.
        displayedChild = 0
        updateSlideState()
    }

    private fun addPoster(@DrawableRes imageRes: Int, description: String) {
        addView(
            ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = description
                setImageResource(imageRes)
            }
        )
    }

    // Height is fixed to two thirds of the width when a width is known.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Example: a width of 900 px gives a height of 600. With no width, the incoming height
        // size is kept, but the mode is still forced to EXACTLY.
        val height = if (width > 0) {
            (width * 2) / 3
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                animating = false
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // Example: with a slop below 32, dx = -80 and dy = 30 pass, since 80 >= 32 and 80
                // > 34.5, and the leftward drag shows the next poster. dy = 75 would fail the
                // ratio test, because 80 is not greater than 86.25.
                if (!animating &&
                    kotlin.math.abs(dx) >= maxOf(swipeThreshold, touchSlop.toFloat()) &&
                    kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.15f
                ) {
                    animating = true
                    if (dx < 0f) showNextWithAnimation() else showPreviousWithAnimation()
                    performClick()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                animating = false
            }
        }
        // Returning true for every action, including ACTION_DOWN, keeps this view receiving the
        // rest of the gesture up to ACTION_UP.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun showNextWithAnimation() {
        // The incoming view enters from one full width to the right while the outgoing one leaves
        // to the left, both over 220 ms.
        inAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
        }
        outAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
        }
        setOnDisplayedChildChangedListener()
        showNext()
    }

    private fun showPreviousWithAnimation() {
        inAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
        }
        outAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
        }
        setOnDisplayedChildChangedListener()
        showPrevious()
    }

    private fun setOnDisplayedChildChangedListener() {
        // Runs 10 ms after the 220 ms animations end, then reports the new index and allows the
        // next swipe.
        postDelayed({
            updateSlideState()
            animating = false
        }, 230)
    }

    private fun updateSlideState() {
        // The index is clamped to 0..childCount-1, and to 0 when there are no children.
        onSlideChanged?.invoke(displayedChild.coerceIn(0, maxOf(0, childCount - 1)))
    }
}
