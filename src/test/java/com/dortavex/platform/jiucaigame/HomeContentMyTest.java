/*
 * Tests the "my" page inside Home's pager. It shows the profile the server returns and stores the
 * nickname, sex and an avatar file in MySharedPreferences. It falls back to the stored values when
 * offline, and it opens the profile, wallet and settings screens. myPage finds the page among the
 * pager's children, and the text and figure helpers read its views by id.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeContentMyTest extends ServerTestCase {

    /** The "my" page of a started HomeActivity. */
    static HomeContentMy myPage(HomeActivity home) {
        // Searches the pager's children by type, so the test does not depend on which index holds
        // the page; it fails with an AssertionError if none is a HomeContentMy.
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof HomeContentMy) {
                return (HomeContentMy) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no my page");
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static Bitmap figure(View page) {
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imgFigure)).getDrawable()).getBitmap();
    }

    @Test
    public void showsTheServersProfileAndKeepsTheAvatarAndOpensItsScreens() throws Exception {
        signIn("13800000001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeContentMy page = myPage(home);
        MySharedPreferences preferences = new MySharedPreferences(home);
        // First waits until an avatar path is stored and the nickname from the server is shown.
        // Then it waits until the displayed avatar has the expected opaque colour at pixel (48,
        // 48).
        waitFor(() -> !preferences.getString("figure", "").isEmpty() && text(page, R.id.txtNickname).equals("小红"));
        waitFor(() -> figure(page).getPixel(48, 48) == 0xFFE85D75);

        assertEquals("发红包，交朋友", text(page, R.id.txtSummary));
        assertEquals("小红", preferences.getString("nickname", ""));
        assertEquals("女", preferences.getString("sex", ""));
        Bitmap kept = BitmapFactory.decodeFile(preferences.getString("figure", ""));
        // The stored file is checked per channel with a tolerance of 3, so small encoding
        // differences pass; red E8 and blue 75 match the displayed pixel.
        assertEquals(0xE8, Color.red(kept.getPixel(48, 48)), 3);
        assertEquals(0x75, Color.blue(kept.getPixel(48, 48)), 3);

        // The avatar opens ProfileActivity for a result, while the wallet and settings rows start
        // their screens without one.
        page.findViewById(R.id.imgFigure).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        page.findViewById(R.id.lytWallet).performClick();
        assertEquals(WalletActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.lytSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void offlineTheCachedProfileStays() throws Exception {
        signIn("13800000001");
        File file = file("figure.jpg", 50, 40);
        MySharedPreferences preferences = new MySharedPreferences(RuntimeEnvironment.getApplication());
        // Seeds the stored avatar path, an old nickname and an empty summary, committed before
        // Home starts.
        preferences.putString("figure", file.getPath());
        preferences.putString("nickname", "旧名");
        preferences.putString("summary", "");
        preferences.commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Home can only render from the stored values.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeContentMy page = myPage(home);
        assertEquals("旧名", text(page, R.id.txtNickname));
        // An empty stored summary shows the placeholder text.
        assertEquals("这家伙很懒，暂未填写", text(page, R.id.txtSummary));
        assertEquals(50, figure(page).getWidth());
    }

    @Test
    public void anEmptyServerSummaryShowsThePlaceholderAndIsNotCached() throws Exception {
        signIn("13800000002");
        MySharedPreferences preferences = new MySharedPreferences(RuntimeEnvironment.getApplication());
        // This stored summary must survive: the server's empty summary for this user is shown as
        // the placeholder but is not written over it.
        preferences.putString("summary", "旧签名");
        preferences.commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeContentMy page = myPage(home);
        waitFor(() -> text(page, R.id.txtNickname).equals("阿明"));

        assertEquals("这家伙很懒，暂未填写", text(page, R.id.txtSummary));
        assertEquals("旧签名", preferences.getString("summary", ""));
        // Sex is still stored from the same response; for this user it is 男.
        assertEquals("男", preferences.getString("sex", ""));
    }
}
