/*
 * Tests the packet list on Home's first page against the test server. It covers which rows load
 * once a location is known, and how each row shows time, distance, status and media slots. It also
 * covers reuse of the image memory cache after a refresh, paging on scroll, and the no-network
 * message. sendPacket and mediaPacket are package-level so HongbaoActivityTest can seed the same
 * media packets. Each test signs in, may seed packets as another phone, then builds HomeActivity
 * and waits on the list adapter.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.custom.CustomListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeContentHongbaoTest extends ServerTestCase {

    /**
     * Base URL of the seed media files on the local server; image slots carry these URLs as their
     * tags, so the assertions compare against them.
     */
    static final String FILES = "http://localhost:8700/files/";

    private HomeActivity home;
    private CustomListView list;

    /** Signs in as this phone and sends a packet at the seed spot, as MakeHongbaoActivity posts it. */
    static void sendPacket(ServerTestCase test, String phone, JSONObject packet) throws Exception {
        test.signIn(phone);
        Context context = RuntimeEnvironment.getApplication();
        packet.put("longitude", 116.404).put("latitude", 39.915).put("gender", 0).put("distance", 10);
        String result = new MyHttpURLConnection(context).postServerReturnString(context.getString(R.string.app_host_aip_url)
                + context.getString(R.string.app_send_packet_url), packet);
        assertEquals(200, new JSONObject(result).getInt("status"));
    }

    /**
     * Builds a type 2 packet of 0.10 split in 2. images is a JSON array string of the given URLs
     * or empty. audio adds one voice.amr entry with duration 7, and video adds one clip.mp4 entry
     * whose cover is seed-lantern.png. Media the packet lacks are sent as empty strings, not left
     * out.
     */
    static JSONObject mediaPacket(String content, boolean video, boolean audio, String... images) throws Exception {
        return new JSONObject().put("packet_type", 2).put("amount", "0.10").put("number", 2).put("content", content)
                .put("images", images.length == 0 ? "" : new JSONArray(images).toString())
                .put("audios", audio ? new JSONArray().put(new JSONObject().put("audio", FILES + "voice.amr").put("duration", "7")).toString() : "")
                .put("videos", video ? new JSONArray().put(new JSONObject().put("video", FILES + "clip.mp4").put("img", FILES + "seed-lantern.png")).toString() : "");
    }

    /**
     * The position is set before Home starts, so its first request already has a fix;
     * theFirstPageNearTheFixShowsEachPacket covers the opposite order.
     */
    private void openHome(String phone) throws Exception {
        signIn(phone);
        placeDevice(39.915, 116.404);
        startHome();
    }

    private void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = home.findViewById(R.id.customListView);
    }

    /** The row of this packet as the list binds it. */
    private View row(int position) {
        // Adapter positions include header views, so the packet index is shifted past them. A null
        // convertView makes a fresh row on each call, bound from the current data.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private int rows() {
        // Counts only packet rows, since header and footer views are adapter items too.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String footer() {
        // The footer text view is a private field of CustomListView, read by reflection; its text
        // reports the paging state.
        return ((TextView) ReflectionHelpers.getField(list, "txtFooterMessage")).getText().toString();
    }

    /** The user scrolls the list to its end (or its top) and lets it come to rest there. */
    private void scroll(boolean toTheEnd) {
        // Wraps the scroll in TOUCH_SCROLL and IDLE callbacks so the list sees a scroll that
        // starts and comes to rest. Fifty steps of 300 px, 15000 px in all, go well past either
        // end of the rows loaded here.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        for (int i = 0; i < 50; i++) {
            list.scrollListBy(toTheEnd ? 300 : -300);
        }
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void theFirstPageNearTheFixShowsEachPacket() throws Exception {
        signIn("13800000002");
        startHome();
        // Without a position, three seconds of main-looper time load no rows; only after
        // placeDevice does the list fill with the five seed packets.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, rows());
        placeDevice(39.915, 116.404);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> rows() == 5);

        View row = row(0);
        assertEquals("小红", text(row, R.id.txtNickname));
        // Time and distance share one line, as the seed rows show. Ages read in minutes or hours,
        // 140 m and 760 m stay in metres, 1.76 km switches to kilometres with two decimals, and
        // row 2 reads 0米内.
        assertEquals("3分钟前 140米", text(row, R.id.txtDescription));
        assertEquals("新年快乐，大家拼手气！", text(row, R.id.txtContent));
        assertEquals("已领取", text(row, R.id.txtHongbaoStatus));
        // An opened packet shows lytStatusOpen with its status text, while row 1 is still closed
        // and shows only lytStatusClose.
        assertEquals(true, shows(row, R.id.lytStatusOpen) && !shows(row, R.id.lytStatusClose));
        // Image slots keep their URL in the tag, so the test can tell which image a slot was bound
        // to without waiting for the download.
        assertEquals(FILES + "seed-dumplings.png", row.findViewById(R.id.imgPhoto1).getTag());

        assertEquals(true, shows(row(1), R.id.lytStatusClose) && !shows(row(1), R.id.lytStatusOpen));
        row = row(2);
        assertEquals("50分钟前 0米内", text(row, R.id.txtDescription));
        assertEquals("来晚了", text(row, R.id.txtHongbaoStatus));
        assertEquals(true, shows(row, R.id.lytStatusOpen));
        row = row(3);
        assertEquals("2小时前 760米", text(row, R.id.txtDescription));
        assertEquals(FILES + "seed-dumplings.png", row.findViewById(R.id.imgPhoto2).getTag());
        assertEquals("10小时前 1.76公里", text(row(4), R.id.txtDescription));
        // Row 4, the oldest at ten hours, carries the imgTop marker.
        assertEquals(true, shows(row(4), R.id.imgTop));
    }

    @Test
    public void theVideoComesFirstThenTheAudioThenTheImages() throws Exception {
        sendPacket(this, "13800000001", mediaPacket("声音和图片", false, true, FILES + "seed-lantern.png", FILES + "seed-dumplings.png"));
        sendPacket(this, "13800000001", mediaPacket("全都有", true, true, FILES + "seed-lantern.png", FILES + "seed-dumplings.png"));
        openHome("13800000002");
        // Five seed packets plus the two just sent, with the later send as row 0.
        waitFor(() -> rows() == 7);

        View all = row(0);
        assertEquals("全都有", text(all, R.id.txtContent));
        ImageView slot1 = all.findViewById(R.id.imgPhoto1);
        // Slot 1's background is set after the bind returns, so the test waits for it before
        // reading the drawables.
        waitFor(() -> slot1.getBackground() != null);
        // The slots fill as video play icon, then audio placeholder, then the first image, so a
        // packet with all three media shows only one of its two images.
        assertEquals(R.mipmap.icon_video_play_small, shadowOf(slot1.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.img_default_audio, shadowOf(((ImageView) all.findViewById(R.id.imgPhoto2)).getDrawable()).getCreatedFromResId());
        assertEquals(FILES + "seed-lantern.png", all.findViewById(R.id.imgPhoto3).getTag());

        View audio = row(1);
        // Without video, audio takes slot 1 and both images follow in slots 2 and 3.
        assertEquals(R.mipmap.img_default_audio, shadowOf(((ImageView) audio.findViewById(R.id.imgPhoto1)).getDrawable()).getCreatedFromResId());
        assertEquals(FILES + "seed-lantern.png", audio.findViewById(R.id.imgPhoto2).getTag());
        assertEquals(FILES + "seed-dumplings.png", audio.findViewById(R.id.imgPhoto3).getTag());
    }

    @Test
    public void aReloadedRowShowsThePictureFromTheMemoryCacheInASlotOfItsHeight() throws Exception {
        openHome("13800000002");
        waitFor(() -> rows() == 5);
        // The first bind loads the picture; the rows bound after the reload find it in the memory cache.
        ImageView seen = row(0).findViewById(R.id.imgPhoto1);
        waitFor(() -> shadowOf(seen.getDrawable()).getCreatedFromResId() != R.mipmap.img_default_photo);
        sendPacket(this, "13800000001", mediaPacket("饺子", false, false, FILES + "seed-dumplings.png"));
        // Signs in again because sendPacket left the sender signed in. refresh is reached through
        // the list's grandparent, the HomeContentHongbao page.
        signIn("13800000002");
        ((HomeContentHongbao) list.getParent().getParent()).refresh();
        waitFor(() -> rows() == 6);

        View row = row(0);
        // Measuring at an exact 480 px width and laying out gives the slot a real size; getView
        // alone leaves views at zero size, and the height check would fail.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        ImageView slot = row.findViewById(R.id.imgPhoto1);
        // The same Bitmap instance, not just equal pixels, shows the row took it from memory
        // instead of decoding it again.
        assertSame(((BitmapDrawable) seen.getDrawable()).getBitmap(), ((BitmapDrawable) slot.getDrawable()).getBitmap());
        assertTrue(slot.getHeight() > 0);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAnEmptyOneAndPullingReloadsPageOne() throws Exception {
        // Seven packets plus the five seed ones make twelve, which loads as a first page of 10 and
        // a second page of 2.
        for (int i = 0; i < 7; i++) {
            sendPacket(this, "13800000001", new JSONObject().put("packet_type", 2).put("amount", "0.01").put("number", 1).put("content", "第" + i + "个"));
        }
        openHome("13800000002");
        waitFor(() -> rows() == 10);

        scroll(true);
        waitFor(() -> rows() == 12);
        // Row 11, the last of the twelve, is the seed packet with this content.
        assertEquals("置顶：老王请大家喝豆浆", text(row(11), R.id.txtContent));

        scroll(true);
        // Loading an empty page sets the footer to its finished text.
        waitFor(() -> "已全部加载完".equals(footer()));
        // More packets come, so a further page would have rows; the list stays at its end all the same.
        for (int i = 7; i < 16; i++) {
            sendPacket(this, "13800000001", new JSONObject().put("packet_type", 2).put("amount", "0.01").put("number", 1).put("content", "第" + i + "个"));
        }
        signIn("13800000002");
        scroll(true);
        // A fixed wait followed by draining the main looper, because the assertion is that nothing
        // happens, and waitFor cannot prove that.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Still twelve even though nine new packets exist, because after an empty page, scrolling
        // to the end requests nothing more.
        assertEquals(12, rows());

        scroll(false);
        // Scrolling back to the top reloads page one, giving ten rows and the footer reset to its
        // loading text. Row 0 is then the newest send, 第15个.
        waitFor(() -> rows() == 10 && "正在载入".equals(footer()));
        assertEquals("第15个", text(row(0), R.id.txtContent));
    }

    @Test
    public void withoutANetworkItAsksToCheckIt() throws Exception {
        signIn("13800000002");
        placeDevice(39.915, 116.404);
        // Clearing the active network before Home is built makes its first check fail.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startHome();
        waitFor(() -> latestMessage() != null);
        // The failure is reported through the message that latestMessage reads, and the list stays
        // empty.
        assertEquals("请检查网络", latestMessage());
        assertEquals(0, rows());
    }
}
