/*
 * Tests where the splash screen leads. A first start goes to the guide and from there to login,
 * and a stored session goes straight to Home. With the first-run flag cleared but no session,
 * login opens. startAfterSplash advances the main looper one second, expects LoadActivity to be
 * finishing, and returns the activity it started.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;

import com.dortavex.platform.jiucaigame.common.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadActivityTest extends ServerTestCase {

    private Intent startAfterSplash(LoadActivity load) {
        // One second of looper time lets the splash delay pass; the finishing check shows the
        // splash closes itself as it moves on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(load.isFinishing());
        return shadowOf(load).getNextStartedActivity();
    }

    @Test
    public void firstStartLeadsThroughTheGuideToLogin() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Intent guide = startAfterSplash(load);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideActivity.findViewById(R.id.btnStart).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guideActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredSessionGoesStraightHome() throws Exception {
        signIn("13800000002");
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), startAfterSplash(load).getComponent().getClassName());
    }

    @Test
    public void withoutASessionTheLoginOpens() {
        MySharedPreferences preferences = new MySharedPreferences(RuntimeEnvironment.getApplication());
        // Clears the first-run flag so the guide is skipped; no signIn runs, so there is no
        // session.
        preferences.putBoolean("first", false);
        preferences.commit();
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), startAfterSplash(load).getComponent().getClassName());
    }
}
