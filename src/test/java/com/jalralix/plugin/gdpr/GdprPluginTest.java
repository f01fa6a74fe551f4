/*
 * Shows the GDPR popup through GdprPlugin's static API on fresh Robolectric activities. It checks
 * the dialog's views, the accept button, replacement by a second popup, hiding, link taps and the
 * night-mode colours. Callback calls are recorded as strings in order: "accept" for the button and
 * the URL for a tapped link.
 */
package com.jalralix.plugin.gdpr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import com.jalralix.plugin.R;
import dragon.virtual.pet.gamenative.DragonActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GdprPluginTest {
    /**
     * The anchor tag becomes a link: the message view shows only "Read policy", and the URL is
     * held in a span.
     */
    private static final String MSG = "Read <a href=\"https://example.com/p\">policy</a>";
    private final List<String> calls = new ArrayList<>();
    private final GdprPlugin.GdprPopupCallback callback = new GdprPlugin.GdprPopupCallback() {
        @Override public void OnLinkClicked(String link) { calls.add(link); }
        @Override public void OnAcceptClicked() { calls.add("accept"); }
    };

    /**
     * The main looper is idled so that work posted there by showPopup has run before the latest
     * dialog is taken.
     */
    private Dialog show() {
        Activity activity = Robolectric.buildActivity(DragonActivity.class).setup().get();
        GdprPlugin.showPopup(activity, "Privacy", MSG, "Accept", callback);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        // Hides any popup a test left open and returns to day mode, which the night-mode test
        // changes.
        GdprPlugin.hidePopup();
        ShadowLooper.idleMainLooper();
        RuntimeEnvironment.setQualifiers("+notnight");
    }

    @Test
    public void showAcceptReplaceAndHide() {
        Dialog first = show();
        assertTrue(first.isShowing());
        // A non-cancelable dialog is not dismissed by the back key or by a touch outside it.
        assertFalse(shadowOf(first).isCancelable());
        assertEquals("Privacy", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Read policy", ((TextView) first.findViewById(R.id.message)).getText().toString());
        TextView button = first.findViewById(R.id.btnAccept);
        assertEquals("Accept", button.getText().toString());

        button.performClick();
        assertEquals(List.of("accept"), calls);
        // Accepting reports the click but leaves the dialog showing.
        assertTrue(first.isShowing());

        Dialog second = show();
        assertNotSame(first, second);
        // A second showPopup dismisses the first dialog and shows a new one in its place.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        GdprPlugin.hidePopup();
        ShadowLooper.idleMainLooper();
        assertFalse(second.isShowing());
        // A second hide with no popup showing must not throw.
        GdprPlugin.hidePopup();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void linkTapReachesCallbackAndThemeFollowsNightMode() {
        Dialog dialog = show();
        TextView title = dialog.findViewById(R.id.title);
        // The title is opaque black in day mode.
        assertEquals(0xFF000000, title.getCurrentTextColor());

        TextView message = dialog.findViewById(R.id.message);
        // Measuring and laying out at a width of 1000 px gives the TextView a Layout. The touch
        // handling needs that Layout to map coordinates to a text offset.
        message.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        message.layout(0, 0, 1000, message.getMeasuredHeight());
        Layout layout = message.getLayout();
        float x = message.getTotalPaddingLeft() + layout.getPrimaryHorizontal(7); // inside "policy"
        float y = message.getTotalPaddingTop() + layout.getLineBaseline(0) - 1;
        // Sends a full tap: the down event first, then the up event on which the link is resolved.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            message.getMovementMethod().onTouchEvent(message, (Spannable) message.getText(), event);
        }
        assertEquals(List.of("https://example.com/p"), calls);

        // Switches to night qualifiers. A popup shown after the switch has an opaque white title.
        RuntimeEnvironment.setQualifiers("+night");
        title = show().findViewById(R.id.title);
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
    }
}
