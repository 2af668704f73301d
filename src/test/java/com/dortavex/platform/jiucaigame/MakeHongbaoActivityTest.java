/*
 * Tests the MakeHongbaoActivity form. The helpers tap the form's layouts and answer the child
 * screen each tap starts through Robolectric's shadow activity, so a child screen only runs where
 * a test builds it. The tests cover field rules, validation messages, media limits and long-press
 * removal, the path taken when the balance falls short, recovery after a failed post, and a full
 * post that another user can then find nearby. filesLeft lists the external files directory, so a
 * test can see which media files the form has deleted.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MakeHongbaoActivityTest extends ServerTestCase {

    /**
     * waitFor is given a condition that already holds, so its only effect here is whatever it does
     * before its first check.
     */
    static MakeHongbaoActivity openForm() throws Exception {
        MakeHongbaoActivity form = Robolectric.buildActivity(MakeHongbaoActivity.class).setup().get();
        waitFor(() -> true);
        return form;
    }

    /** Taps the view and returns the intent it started (a child screen is built on a copy, as on a device). */
    static Intent open(Activity parent, int id) {
        parent.findViewById(id).performClick();
        // The shadow hands out each recorded start once, so a second call sees only starts made
        // after the first.
        return shadowOf(parent).getNextStartedActivityForResult().intent;
    }

    /** Hands the finished child screen's result to the screen that started it. */
    static void returnTo(Activity parent, Intent started, Activity child) {
        // The child must already have called setResult; its code and intent are delivered to the
        // parent as if the child had finished on a device.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps the layout and answers the screen it opens with this result. */
    private static void add(Activity form, int id, Intent result) {
        // No child screen is built: the start recorded by the tap is answered directly with
        // RESULT_OK and the given intent.
        shadowOf(form).receiveResult(open(form, id), Activity.RESULT_OK, result);
    }

    private static void addPhoto(Activity form, String name) throws Exception {
        // The picture comes back as a file Uri in the intent's data, which is how
        // PhotoActivityTest sees PhotoActivity answer.
        add(form, R.id.lytPhoto, new Intent().setData(Uri.fromFile(file(name))));
    }

    private static void addAudioAndVideo(Activity form, File audio) throws Exception {
        // Durations are passed as strings, and the full-post test later finds "12" and "7" in the
        // server's audios and videos.
        add(form, R.id.lytAudio, new Intent().putExtra("audio_path", audio.getPath()).putExtra("audio_duration", "12"));
        add(form, R.id.lytVideo, new Intent().putExtra("video_path", file("v.mp4").getPath())
                .putExtra("img_path", file("v.jpg").getPath()).putExtra("video_duration", "7"));
    }

    private static void fill(Activity form, String number, String amount) {
        ((EditText) form.findViewById(R.id.txtNumber)).setText(number);
        ((EditText) form.findViewById(R.id.txtAmount)).setText(amount);
    }

    static void tapInDialog(int groupId, int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(groupId)).getChildAt(index).performClick();
        // Choosing a radio button must also close the dialog.
        assertFalse(dialog.isShowing());
    }

    private static void confirm() {
        // Presses the confirm button of the newest dialog, which accepts the deletion prompt that
        // a long press opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
    }

    /** What the server answers this user: the balance (null) or the packets near this point. */
    private static String ask(Double latitude) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.app_host_aip_url);
        MyHttpURLConnection connection = new MyHttpURLConnection(RuntimeEnvironment.getApplication());
        // A null latitude reads the account balance; any other value asks for the first page of
        // packets near longitude 116.404 at that latitude.
        return latitude == null ? connection.getServerReturnString(url + "/accounts", null) : connection.postServerReturnString(url
                + "/packets/nearby", new JSONObject().put("longitude", 116.404).put("latitude", latitude).put("page_no", 1));
    }

    private static List<String> filesLeft() {
        // Media made by file() is expected to live in this directory, so a name missing from the
        // list means the form deleted that file.
        return Arrays.asList(RuntimeEnvironment.getApplication().getExternalFilesDir(null).list());
    }

    @Test
    public void postsAPacketWithItsMediaAndHomeShowsIt() throws Exception {
        signIn("13800000001");
        placeDevice(39.915, 116.404);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((RadioButton) home.findViewById(R.id.radioButton5)).setChecked(true);
        Intent toForm = shadowOf(home).getNextStartedActivityForResult().intent;
        MakeHongbaoActivity form = Robolectric.buildActivity(MakeHongbaoActivity.class, toForm).setup().get();
        waitFor(() -> true);

        // Three packets sharing 6.00.
        fill(form, "3", "6.00");
        form.findViewById(R.id.lytSex).performClick();
        tapInDialog(R.id.radioGroupSex, 1);
        add(form, R.id.lytText, new Intent().putExtra("content", "新年好"));
        // The area is centred on the device's own fix.
        add(form, R.id.lytDistance, new Intent().putExtra("longitude", 116.404).putExtra("latitude", 39.915).putExtra("distance", 1));
        addPhoto(form, "p.png");
        byte[] photo = Files.readAllBytes(file("p.png").toPath());
        addAudioAndVideo(form, file("a.mp3"));
        form.findViewById(R.id.btnPost).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals(300, shadowOf(form).getResultCode());
        assertEquals(0, filesLeft().size());
        // After paying 6.00, the account must report a balance of 94.00.
        assertTrue(ask(null).contains("\"94.00\""));

        returnTo(home, toForm, form);
        ListView list = home.findViewById(R.id.customListView);
        // Home reloads its list when the form's result arrives, and six rows are expected.
        waitFor(() -> list.getAdapter().getCount() == 6);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("新年好", ((TextView) row.findViewById(R.id.txtContent)).getText().toString());
        // The photo row's tag holds the uploaded picture's URL, and downloading it must give back
        // exactly the bytes that were posted.
        assertArrayEquals(photo, new URL((String) row.findViewById(R.id.imgPhoto3).getTag()).openStream().readAllBytes());

        // Switches to a second user so that the nearby query is seen from another account.
        signIn("13800000002");
        JSONObject mine = new JSONObject(ask(39.915)).getJSONArray("data").getJSONObject(0);
        assertEquals("新年好", mine.getString("content"));
        // The query point is the packet's own centre, so its distance is 0.000.
        assertEquals("0.000", mine.getString("apart"));
        assertTrue(mine.getString("audios").contains("\"duration\":\"12\""));
        assertTrue(mine.getString("videos").contains("\"duration\":\"7\""));
        // 39.935 lies 0.02 degrees of latitude, about 2.2 km, north of the packet, and the packet
        // must not be listed there.
        assertFalse(ask(39.935).contains("新年好"));
    }

    @Test
    public void theFormFollowsItsRules() throws Exception {
        MakeHongbaoActivity form = openForm();
        View post = form.findViewById(R.id.btnPost);
        EditText amount = form.findViewById(R.id.txtAmount);
        fill(form, "2", "");
        assertFalse(post.isEnabled());
        amount.setText("1.2345");
        // Typing more than two decimals trims the amount, so 1.2345 becomes 1.23.
        assertEquals("1.23", amount.getText().toString());
        assertTrue(post.isEnabled());
        ((EditText) form.findViewById(R.id.txtNumber)).setText("");
        // Post is enabled only while both the number and the amount are filled in.
        assertFalse(post.isEnabled());

        String[] names = {"总金额", "单个金额", "总金额"};
        // Types 0 and 2 label the amount as a total and type 1 labels it per packet; only type 2
        // (radioButton3) shows the password row.
        for (int type = 2; type >= 0; type--) {
            form.findViewById(new int[]{R.id.radioButton1, R.id.radioButton2, R.id.radioButton3}[type]).performClick();
            assertEquals(names[type], ((TextView) form.findViewById(R.id.txtAmountName)).getText().toString());
            assertEquals(type == 2, form.findViewById(R.id.lytPassword).getVisibility() == View.VISIBLE);
        }
        for (int i = 0; i < 3; i++) {
            form.findViewById(R.id.lytSex).performClick();
            tapInDialog(R.id.radioGroupSex, i);
            // The three sex choices map in order to the three texts shown.
            assertEquals(new String[]{"不限", "男", "女"}[i], ((TextView) form.findViewById(R.id.txtSex)).getText().toString());
        }
    }

    @Test
    public void eachCheckShowsItsMessage() throws Exception {
        MakeHongbaoActivity form = openForm();
        // Each case gives the number, amount, password and expected message; a null password means
        // the content is set and the first type is used, and any other value uses the password
        // type.
        String[][] cases = {{"0", "1", "", "红包数错误"}, {"1", "0.00", "", "金额错误"}, {"1", ".", "", "金额错误"}, {"1", "1", " ", "请输入口令"},
                {"1", "1", "芝麻开门", "请填写红包内容"}, {"5", "0.04", null, "当前金额不足以拆分指定的红包数"}};
        for (String[] c : cases) {
            if (c[2] == null) {
                add(form, R.id.lytText, new Intent().putExtra("content", "恭喜"));
            }
            fill(form, c[0], c[1]);
            form.findViewById(c[2] == null ? R.id.radioButton1 : R.id.radioButton3).performClick();
            ((EditText) form.findViewById(R.id.txtPassword)).setText(c[2]);
            form.findViewById(R.id.btnPost).performClick();
            assertEquals(c[3], latestMessage());
            // A failed check shows no confirmation dialog.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void mediaHaveTheirLimitsAndALongPressRemovesThem() throws Exception {
        MakeHongbaoActivity form = openForm();
        GridView grid = form.findViewById(R.id.customGridViewImages);
        for (int i = 0; i < 6; i++) {
            // Six photos reach the grid's limit.
            addPhoto(form, "p" + i + ".png");
        }
        addAudioAndVideo(form, file("a.mp3"));
        // Long-pressing position 2 and confirming removes p2.png from the grid and from disk,
        // taking the count from 6 to 5.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        confirm();
        assertEquals(5, grid.getAdapter().getCount());
        assertFalse(filesLeft().contains("p2.png"));

        // Each pair holds a layout and the view to long-press on it; photos have no single player,
        // so their entry holds 0.
        int[][] media = {{R.id.lytPhoto, 0}, {R.id.lytAudio, R.id.lytAudioPlayer}, {R.id.lytVideo, R.id.lytVideoViewImgCover}};
        // Photos are back to six, with one audio and one video, so every layout is at its limit.
        addPhoto(form, "p6.png");
        for (int[] m : media) {
            form.findViewById(m[0]).performClick();
            // At the limit a tap starts no screen and only shows the limit message.
            assertNull(shadowOf(form).getNextStartedActivityForResult());
            assertEquals(m[1] == 0 ? "最多可添加6张，长按可删除" : "最多可添加1个，长按可删除", latestMessage());
            if (m[1] != 0) {
                form.findViewById(m[1]).performLongClick();
                confirm();
                assertEquals(View.GONE, form.findViewById(m[1]).getVisibility());
                assertFalse(filesLeft().contains(m[1] == R.id.lytAudioPlayer ? "a.mp3" : "v.mp4"));
                // Once its item is removed, the layout opens its picker again.
                assertTrue(open(form, m[0]) != null);
            }
        }
        form.findViewById(R.id.btnBack).performClick();
        assertTrue(form.isFinishing());
        assertEquals(200, shadowOf(form).getResultCode());
        // Leaving with back also deletes the media the form still held.
        assertFalse(filesLeft().contains("p0.png"));
    }

    @Test
    public void aShortBalanceOpensRecharge() throws Exception {
        signIn("13800000002");
        MakeHongbaoActivity form = openForm();
        add(form, R.id.lytText, new Intent().putExtra("content", "恭喜"));
        form.findViewById(R.id.radioButton2).performClick();
        // With the per-packet type, 5 packets of 5 need 25, more than the 20.00 that
        // MoneyActivityTest finds for this phone.
        fill(form, "5", "5");
        form.findViewById(R.id.btnPost).performClick();
        // Post is enabled again once the request has ended, and by then the recharge screen must
        // have been started.
        waitFor(() -> form.findViewById(R.id.btnPost).isEnabled());
        assertEquals(RechargeActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aFailedStepShowsItAndPostWorksAgain() throws Exception {
        signIn("13800000002");
        placeDevice(39.915, 116.404);
        MakeHongbaoActivity form = openForm();
        File empty = file("a.mp3");
        new FileOutputStream(empty).close();
        // An empty audio file with a duration of 0 is sent along with the post.
        add(form, R.id.lytAudio, new Intent().putExtra("audio_path", empty.getPath()).putExtra("audio_duration", "0"));
        fill(form, "1001", "20");
        // Round 0 keeps the empty audio; round 1 swaps it for a photo but still asks for 1001
        // packets. Both rounds must show the failure message, close the progress dialog and enable
        // post again.
        for (int step = 0; step < 2; step++) {
            form.findViewById(R.id.btnPost).performClick();
            waitFor(() -> form.findViewById(R.id.btnPost).isEnabled());
            assertEquals("提交失败", latestMessage());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            if (step == 0) {
                form.findViewById(R.id.lytAudioPlayer).performLongClick();
                confirm();
                addPhoto(form, "p.png");
            }
        }
        // Only the count changes and the post now succeeds, so the round-1 failure came from the
        // 1001 packets.
        fill(form, "10", "20");
        form.findViewById(R.id.btnPost).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals(300, shadowOf(form).getResultCode());
    }
}
