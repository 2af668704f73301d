package com.dortavex.platform.jiucaigame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    private Intent startAfterSplash(LoadActivity load) {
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
}
