/*
 * Shows and hides a single non-cancelable consent dialog through two static entry points. Both
 * entry points post their work to the main looper, so calls from any thread run in order there.
 * showPopupInternal first dismisses the dialog recorded in presentedDialog. It then builds a new
 * dialog, themes it for dark or light mode, fills in the title, the HTML message and the button
 * text, and shows it full screen. Link taps and accept clicks are passed to GdprPopupCallback, and
 * this code does not close the dialog on either.
 */
package com.jalralix.plugin.gdpr

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.jalralix.plugin.R
import com.jalralix.plugin.utils.InternalLinkMovementMethod
import com.jalralix.plugin.utils.isDarkMode
import com.jalralix.plugin.utils.showFullScreen

class GdprPlugin {
    companion object {
        /**
         * At most one dialog is tracked, and it is only read or written inside the posted
         * main-thread runnables.
         */
        private var presentedDialog: Dialog? = null
        private const val TAG = "GdprPlugin"
    
        @JvmStatic
        fun showPopup(
            context: Context,
            title: String,
            message: String,
            acceptButton: String,
            callback: GdprPopupCallback
        ) {
            Handler(Looper.getMainLooper()).post {
                showPopupInternal(context, title, message, acceptButton, callback)
            }
        }
    
        @JvmStatic
        fun hidePopup() {
            Handler(Looper.getMainLooper()).post { dismissDialog() }
        }
    
        private fun applyTheme(dialog: Dialog) {
            // Dark mode selects white text and the dark button and panel backgrounds. Otherwise
            // the text is black and the light backgrounds are used.
            val darkMode = dialog.context.isDarkMode
            val textColor: Int = ContextCompat.getColor(dialog.context, if (darkMode) R.color.text_color_white else R.color.text_color_black)
    
            dialog.findViewById<TextView>(R.id.title).apply {
                setTextColor(textColor)
            }
    
            dialog.findViewById<TextView>(R.id.message).apply {
                setTextColor(textColor)
                // Links take the body text color instead of the default link color.
                setLinkTextColor(textColor)
            }
    
            dialog.findViewById<Button>(R.id.btnAccept).apply {
                setBackgroundResource(if (darkMode) R.drawable.bg_accept_button_dark_selector else R.drawable.bg_accept_button_selector)
            }
    
            dialog.findViewById<View>(R.id.contentPanel).apply {
                setBackgroundResource(if (darkMode) R.drawable.bg_img_black else R.drawable.bg_img)
            }
        }
    
        private fun createDialog(context: Context): Dialog {
            return object : Dialog(context) {}
        }
        
        private fun dismissDialog() {
            try {
                // The isShowing check skips dismissing a dialog that is already closed. The
                // finally block clears the reference even if dismiss throws, so the next show
                // starts from no tracked dialog.
                if (presentedDialog?.isShowing == true) {
                    presentedDialog?.dismiss()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error while dismiss dialog.", e)
            } finally {
                presentedDialog = null
            }
        }
    
        private fun showPopupInternal(
            context: Context,
            title: String,
            message: String,
            acceptButton: String,
            callback: GdprPopupCallback,
        ) {
            // Closes any popup still showing, so only one is up at a time.
            dismissDialog()
            createDialog(context).apply {
                // requestWindowFeature must run before setContentView, or the framework throws.
                this.requestWindowFeature(Window.FEATURE_NO_TITLE)
                this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                this.setCancelable(false)
                setContentView(R.layout.dialog_gdpr)
                // Theming has to follow setContentView because it looks up views in the inflated
                // layout. The text assignments below leave those colors alone.
                applyTheme(this)
    
                findViewById<TextView>(R.id.title).apply {
                    text = title
                }
                findViewById<TextView>(R.id.message).apply {
                    // The message is parsed as HTML, so anchors become link spans that the
                    // movement method can report through OnLinkClicked.
                    text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    movementMethod = InternalLinkMovementMethod(
                        InternalLinkMovementMethod.OnLinkClickedListener { link ->
                            callback.OnLinkClicked(link)
                            true
                        }
                    )
                }
                findViewById<Button>(R.id.btnAccept).apply {
                    text = acceptButton
                    setOnClickListener {
                        callback.OnAcceptClicked()
                    }
                }
            }.also {
                // The dialog is recorded before it is shown, so a later hidePopup or showPopup can
                // dismiss it.
                presentedDialog = it
            }
            presentedDialog?.showFullScreen()
        }
    }
    
    interface GdprPopupCallback {
        fun OnLinkClicked(link: String)
        
        fun OnAcceptClicked()
    }
}
