/*
 * Drives HomeActivity in Robolectric against the server used by ServerTestCase. One test swipes
 * the pager and taps tabs to show that the radio group and the pager follow each other. It also
 * shows that the fifth radio button starts MakeHongbaoActivity for a result, and that no update
 * dialog appears once chat sign-in and the first list load are done. The other test raises the
 * server's version code through a system property and waits for the update dialog.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioGroup;

import com.dortavex.platform.jiucaigame.custom.CustomConfirmDialog;
import com.dortavex.platform.jiucaigame.custom.CustomListView;
import com.dortavex.platform.jiucaigame.custom.HomeViewPager;
import com.easemob.chat.EMChatManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends ServerTestCase {

    /**
     * True when any dialog shown so far is a CustomConfirmDialog still on screen; the update offer
     * is recognised by that dialog type alone.
     */
    private static boolean offersAnUpdate() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CustomConfirmDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The user's finger swipes the pager from right to left. */
    private static void swipeLeft(HomeViewPager pager) {
        // Builds a synthetic drag that shares one down time t. It starts with a down 10 px from
        // the right edge, then ten moves that each go 25 px further left at 20 ms steps, then an
        // up at 260 px from the right at 220 ms. For example, on a 480 px pager x goes 470, 445 …
        // 220 and ends at 220, a 250 px travel in 0.22 s, which the asserts below show is enough
        // to turn one page.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * 25, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, pager.getWidth() - 260, y, 0));
    }

    @Test
    public void tabsAndPagesStayInStepAndTheFourthTabMakesAPacket() throws Exception {
        JSONObject session = signIn("13800000002");
        placeDevice(39.915, 116.404);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeViewPager pager = home.findViewById(R.id.viewPager);
        RadioGroup tabs = home.findViewById(R.id.radioGroup);

        // The pages pair with radioButton1, radioButton3 and radioButton4 in that order, which the
        // swipes and clicks below check from both directions.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.radioButton3, tabs.getCheckedRadioButtonId());
        swipeLeft(pager);
        assertEquals(R.id.radioButton4, tabs.getCheckedRadioButtonId());
        home.findViewById(R.id.radioButton1).performClick();
        assertEquals(0, pager.getCurrentItem());
        home.findViewById(R.id.radioButton3).performClick();
        assertEquals(1, pager.getCurrentItem());

        // The fifth button does not turn the pager; it starts MakeHongbaoActivity for a result
        // with request code 200.
        home.findViewById(R.id.radioButton5).performClick();
        ShadowActivity.IntentForResult make = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MakeHongbaoActivity.class.getName(), make.intent.getComponent().getClassName());
        assertEquals(200, make.requestCode);

        // Waits until the chat SDK's private currentUser, read by reflection, equals the chat id
        // the server returned at sign-in.
        waitFor(() -> session.getString("huanxin_user_id").equals(ReflectionHelpers.getField(EMChatManager.getInstance(), "currentUser")));
        // The version check runs before the list's request on the same task queue: once the list shows, it has answered.
        CustomListView list = home.findViewById(R.id.customListView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // With the version property unset, the check must not offer an update.
        assertFalse(offersAnUpdate());
    }

    @Test
    public void aNewerVersionOnTheServerIsOffered() throws Exception {
        // Set before the activity is built so the startup check sees version 2; the finally clears
        // it so later tests in the same JVM get the default answer.
        System.setProperty("server.version_code", "2");
        try {
            signIn("13800000002");
            Robolectric.buildActivity(HomeActivity.class).setup();
            // Passes only once a CustomConfirmDialog is showing.
            waitFor(HomeActivityTest::offersAnUpdate);
        } finally {
            System.clearProperty("server.version_code");
        }
    }
}
