/*
 * Tests HongbaoActivity as opened from rows of Home's packet list. Tapping a row starts it for
 * request code 300, and the test builds it from that same intent. It covers snatching a packet and
 * seeing the credit in the balance, and the result that marks the row as taken. It also covers a
 * packet already used up, a password packet, and the media a packet opens. balance reads the
 * signed-in user's amount straight from the server with MyHttpURLConnection.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.custom.CustomListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HongbaoActivityTest extends ServerTestCase {

    private static final String FILES = HomeContentHongbaoTest.FILES;

    private HomeActivity home;
    private CustomListView list;
    /**
     * Intent of the last opened packet, kept so its result can be handed back to Home.
     */
    private Intent opened;

    private void openHome(String phone) throws Exception {
        signIn(phone);
        placeDevice(39.915, 116.404);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = home.findViewById(R.id.customListView);
        // Positions given to open are raw adapter positions, passed to getView without a header
        // offset.
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    /** The user taps the packet of this row; the packet screen opens as the row asks. */
    private HongbaoActivity open(int position) {
        // Clicks lytContent on a freshly bound row. The started intent is then used to build a
        // real HongbaoActivity, so the test sees what the row passed.
        list.getAdapter().getView(position, null, list).findViewById(R.id.lytContent).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(300, started.requestCode);
        opened = started.intent;
        return Robolectric.buildActivity(HongbaoActivity.class, opened).setup().get();
    }

    private static String amount(Activity hongbao) {
        return ((TextView) hongbao.findViewById(R.id.txtAmount)).getText().toString();
    }

    /**
     * Queries the accounts endpoint for the current session and returns data.amount as the server
     * formats it, for example "0.00" before any snatch.
     */
    private static String balance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String result = new MyHttpURLConnection(context).getServerReturnString(context.getString(R.string.app_host_aip_url)
                + context.getString(R.string.app_accounts_url), null);
        return new JSONObject(result).getJSONObject("data").getString("amount");
    }

    @Test
    public void aPacketWithMoneyIsSnatchedAtOnceAndShowsAsTakenAfterwards() throws Exception {
        openHome("13800000003");
        HongbaoActivity hongbao = open(0);
        // The amount text ends in 元 only once the snatch answer has arrived.
        waitFor(() -> amount(hongbao).endsWith("元"));

        String credited = balance();
        assertTrue(Float.valueOf(credited) > 0);
        // The shown amount without its unit must equal the credited balance within 0.001.
        assertEquals(Float.valueOf(credited), Float.valueOf(amount(hongbao).replace("元", "")), 0.001f);
        assertEquals(View.GONE, hongbao.findViewById(R.id.lytMask).getVisibility());

        hongbao.findViewById(R.id.btnBack).performClick();
        assertTrue(hongbao.isFinishing());
        // Back finishes with result code 300. Handing that result and the opened intent to Home is
        // what makes row 0 show 已领取.
        assertEquals(300, shadowOf(hongbao).getResultCode());
        shadowOf(home).receiveResult(opened, 300, shadowOf(hongbao).getResultIntent());
        waitFor(() -> "已领取".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtHongbaoStatus)).getText().toString()));

        HongbaoActivity again = open(0);
        // Opening the same packet again shows the balance string plus 元, and the mask stays gone.
        assertEquals(credited + "元", amount(again));
        assertEquals(View.GONE, again.findViewById(R.id.lytMask).getVisibility());
    }

    @Test
    public void aPacketWithNoneLeftIsTooLate() throws Exception {
        openHome("13800000002");
        // Row 2 is the seed packet with nothing left, so the amount text holds the too-late
        // message instead of a sum.
        HongbaoActivity hongbao = open(2);
        assertEquals("手慢，红包已领完", amount(hongbao));
        assertEquals(View.GONE, hongbao.findViewById(R.id.lytMask).getVisibility());
    }

    @Test
    public void aPasswordPacketSnatchesOnlyWithTheRightWord() throws Exception {
        openHome("13800000003");
        HongbaoActivity hongbao = open(1);
        assertEquals(View.VISIBLE, hongbao.findViewById(R.id.lytPacketPassword).getVisibility());
        EditText password = hongbao.findViewById(R.id.txtPassword);

        // An empty password and a wrong one are each refused with their own message, and the
        // balance stays 0.00, so nothing was credited.
        hongbao.findViewById(R.id.btnOk).performClick();
        assertEquals("请输入口令", latestMessage());
        password.setText("恭喜");
        hongbao.findViewById(R.id.btnOk).performClick();
        assertEquals("口令错误", latestMessage());
        assertEquals("0.00", balance());

        // The right word snatches, and the shown amount matches the new balance.
        password.setText("恭喜发财");
        hongbao.findViewById(R.id.btnOk).performClick();
        waitFor(() -> amount(hongbao).endsWith("元"));
        assertEquals(Float.valueOf(balance()), Float.valueOf(amount(hongbao).replace("元", "")), 0.001f);
    }

    @Test
    public void imagesAudioAndVideoOpenFromThePacket() throws Exception {
        HomeContentHongbaoTest.sendPacket(this, "13800000001",
                HomeContentHongbaoTest.mediaPacket("全都有", true, true, FILES + "seed-lantern.png", FILES + "seed-dumplings.png"));
        openHome("13800000002");
        HongbaoActivity hongbao = open(0);

        GridView images = hongbao.findViewById(R.id.customGridViewImages);
        // Clicking the second image opens PictureActivity with the full image list in imgUrl, in
        // the packet's order.
        images.performItemClick(images.getAdapter().getView(1, null, images), 1, 1);
        Intent pictures = shadowOf(hongbao).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals(Arrays.asList(FILES + "seed-lantern.png", FILES + "seed-dumplings.png"), pictures.getStringArrayListExtra("imgUrl"));

        // Registers a 7000 ms length for voice.amr with Robolectric's media player shadow, so the
        // player can prepare and play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "voice.amr"), new ShadowMediaPlayer.MediaInfo(7000, 0));
        View audio = hongbao.findViewById(R.id.lytAudioPlayer);
        // The label is the duration followed by a double-quote mark.
        assertEquals("7\"", ((TextView) audio.findViewById(R.id.txtDurarion)).getText().toString());
        audio.performClick();
        // The player is a private field of the audio view, read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(audio, "mediaPlayer");
        assertTrue(player.isPlaying());

        View cover = hongbao.findViewById(R.id.lytVideoViewImgCover);
        // The video cover becomes visible only after it loads, so the test waits before clicking
        // it. The click hands the clip on with ACTION_VIEW and type video/mp4.
        waitFor(() -> cover.getVisibility() == View.VISIBLE);
        cover.performClick();
        Intent video = shadowOf(hongbao).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(FILES + "clip.mp4", video.getDataString());
        assertEquals("video/mp4", video.getType());
    }
}
