/*
 * Gives an OnLinkClickedListener first claim on link taps in a TextView and leaves all other touch
 * handling to LinkMovementMethod. Only a finger lift is examined, since that is when a tap ends.
 */
package com.jalralix.plugin.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Hands a tapped link's URL to the listener instead of opening it; a link the listener does not
 * handle opens as usual.
 */
class InternalLinkMovementMethod(private val listener: OnLinkClickedListener) : LinkMovementMethod() {

    fun interface OnLinkClickedListener {
        fun onLinkClicked(link: String): Boolean
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Removing the padding and adding the scroll turns view coordinates into layout
            // coordinates. A touch at x 50 with 10 px of left padding and no scroll lands at
            // layout x 40.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val layout = widget.layout
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val link = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            // Returning true consumes the lift, so LinkMovementMethod never opens a link the
            // listener claimed.
            if (link != null && listener.onLinkClicked(link.url)) return true
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
