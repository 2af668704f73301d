package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MakeHongbaoActivityTest extends ServerTestCase {


    /** Gives the location stand-in its fix. */
    static void fixAt(double longitude, double latitude) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setTime(System.currentTimeMillis());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** A small picture file, as the camera, recorder or gallery leaves one. */
    static File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Hands the finished child screen's result to the screen that started it with that intent. */
    static void returnTo(Activity parent, Intent started, Activity child) {
        ShadowActivity shadowChild = shadowOf(child);
        shadowOf(parent).receiveResult(started, shadowChild.getResultCode(), shadowChild.getResultIntent());
    }

    static MakeHongbaoActivity openForm() throws Exception {
        MakeHongbaoActivity form = Robolectric.buildActivity(MakeHongbaoActivity.class).setup().get();
        waitFor(() -> true);
        return form;
    }

    /** Taps the layout and answers the screen it opens with this result. */
    static void add(Activity form, int id, Intent result) {
        form.findViewById(id).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    static void addPhoto(Activity form, String name) throws Exception {
        add(form, R.id.lytPhoto, new Intent().setData(Uri.fromFile(file(name))));
    }

    private static void fill(Activity form, String number, String amount) {
        ((EditText) form.findViewById(R.id.txtNumber)).setText(number);
        ((EditText) form.findViewById(R.id.txtAmount)).setText(amount);
    }

    private static void tapInDialog(int groupId, int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(groupId)).getChildAt(index).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONObject nearbyFor(String phone) throws Exception {
        signIn(phone);
        String host = RuntimeEnvironment.getApplication().getString(R.string.app_host_aip_url);
        return new JSONObject(new MyHttpURLConnection(RuntimeEnvironment.getApplication()).postServerReturnString(host + "/packets/nearby",
                new JSONObject().put("longitude", 116.404).put("latitude", 39.915).put("page_no", 1)));
    }

    static List<String> filesLeft() {
        String[] names = RuntimeEnvironment.getApplication().getExternalFilesDir(null).list();
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private static byte[] read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }

    @Test
    public void postsAPacketWithItsMediaAndHomeShowsIt() throws Exception {
        signIn("13800000001");
        fixAt(116.404, 39.915);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((RadioButton) home.findViewById(R.id.radioButton5)).setChecked(true);
        Intent toForm = shadowOf(home).getNextStartedActivityForResult().intent;
        MakeHongbaoActivity form = Robolectric.buildActivity(MakeHongbaoActivity.class, toForm).setup().get();
        waitFor(() -> true);

        fill(form, "3", "6.00");
        form.findViewById(R.id.lytSex).performClick();
        tapInDialog(R.id.radioGroupSex, 1);
        assertEquals("男", text(form, R.id.txtSex));
        add(form, R.id.lytText, new Intent().putExtra("content", "新年好"));
        addPhoto(form, "p.png");
        byte[] bytes = Files.readAllBytes(file("p.png").toPath());
        add(form, R.id.lytAudio, new Intent().putExtra("audio_path", file("a.mp3").getPath()).putExtra("audio_duration", "12"));
        add(form, R.id.lytVideo, new Intent().putExtra("video_path", file("v.mp4").getPath())
                .putExtra("img_path", file("v.jpg").getPath()).putExtra("video_duration", "7"));
        form.findViewById(R.id.btnPost).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals(300, shadowOf(form).getResultCode());
        assertEquals("饺子已下锅", latestMessage());
        assertEquals(0, filesLeft().size());
        assertEquals("94.00", new JSONObject(new MyHttpURLConnection(form).getServerReturnString(
                form.getString(R.string.app_host_aip_url) + "/accounts", null)).getJSONObject("data").getString("amount"));

        returnTo(home, toForm, form);
        ListView list = home.findViewById(R.id.customListView);
        waitFor(() -> list.getAdapter().getCount() == 6);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("新年好", text(form, R.id.txtContent));
        assertEquals("新年好", ((TextView) row.findViewById(R.id.txtContent)).getText().toString());
        assertArrayEquals(bytes, read((String) row.findViewById(R.id.imgPhoto3).getTag()));

        JSONObject mine = nearbyFor("13800000002").getJSONArray("data").getJSONObject(0);
        assertEquals("新年好", mine.getString("content"));
        assertEquals("0.000", mine.getString("apart"));
        assertTrue(mine.getString("audios").contains("\"duration\":\"12\""));
        assertTrue(mine.getString("videos").contains("\"duration\":\"7\""));
    }

    @Test
    public void theFormFollowsItsRules() throws Exception {
        MakeHongbaoActivity form = openForm();
        View post = form.findViewById(R.id.btnPost);
        EditText amount = form.findViewById(R.id.txtAmount);
        assertFalse(post.isEnabled());
        fill(form, "2", "");
        assertFalse(post.isEnabled());
        amount.setText("1.2345");
        assertEquals("1.23", amount.getText().toString());
        assertTrue(post.isEnabled());
        ((EditText) form.findViewById(R.id.txtNumber)).setText("");
        assertFalse(post.isEnabled());

        assertEquals("总金额", text(form, R.id.txtAmountName));
        assertEquals(View.GONE, form.findViewById(R.id.lytPassword).getVisibility());
        form.findViewById(R.id.radioButton2).performClick();
        assertEquals("单个金额", text(form, R.id.txtAmountName));
        assertEquals(View.GONE, form.findViewById(R.id.lytPassword).getVisibility());
        form.findViewById(R.id.radioButton3).performClick();
        assertEquals("总金额", text(form, R.id.txtAmountName));
        assertEquals(View.VISIBLE, form.findViewById(R.id.lytPassword).getVisibility());

        for (int i : new int[]{2, 0}) {
            form.findViewById(R.id.lytSex).performClick();
            tapInDialog(R.id.radioGroupSex, i);
            assertEquals(i == 2 ? "女" : "不限", text(form, R.id.txtSex));
        }
    }

    @Test
    public void eachCheckShowsItsMessage() throws Exception {
        MakeHongbaoActivity form = openForm();
        String[][] cases = {
                {"0", "1", "1", "", "红包数错误"},
                {"1", "0.00", "1", "", "金额错误"},
                {"1", "1", "3", " ", "请输入口令"},
                {"1", "1", "3", "芝麻开门", "请填写红包内容"},
                {"5", "0.04", "1", "", "当前金额不足以拆分指定的红包数"}};
        for (String[] c : cases) {
            if (c[4].startsWith("当前")) {
                add(form, R.id.lytText, new Intent().putExtra("content", "恭喜"));
            }
            fill(form, c[0], c[1]);
            form.findViewById(c[2].equals("3") ? R.id.radioButton3 : R.id.radioButton1).performClick();
            ((EditText) form.findViewById(R.id.txtPassword)).setText(c[3]);
            form.findViewById(R.id.btnPost).performClick();
            assertEquals(c[4], latestMessage());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void mediaHaveTheirLimitsAndALongPressRemovesThem() throws Exception {
        MakeHongbaoActivity form = openForm();
        GridView grid = form.findViewById(R.id.customGridViewImages);
        for (int i = 0; i < 6; i++) {
            addPhoto(form, "p" + i + ".png");
        }
        form.findViewById(R.id.lytPhoto).performClick();
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        assertEquals("最多可添加6张，长按可删除", latestMessage());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        confirmLatestDialog();
        assertEquals(5, grid.getAdapter().getCount());
        assertFalse(filesLeft().contains("p2.png"));
        grid.performItemClick(null, 0, 0);
        Intent picture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(5, picture.getStringArrayListExtra("imgUrl").size());

        add(form, R.id.lytAudio, new Intent().putExtra("audio_path", file("a.mp3").getPath()).putExtra("audio_duration", "3"));
        add(form, R.id.lytVideo, new Intent().putExtra("video_path", file("v.mp4").getPath())
                .putExtra("img_path", file("v.jpg").getPath()).putExtra("video_duration", "3"));
        for (int[] ids : new int[][]{{R.id.lytAudio, R.id.lytAudioPlayer}, {R.id.lytVideo, R.id.lytVideoViewImgCover}}) {
            form.findViewById(ids[0]).performClick();
            assertNull(shadowOf(form).getNextStartedActivityForResult());
            assertEquals("最多可添加1个，长按可删除", latestMessage());
            form.findViewById(ids[1]).performLongClick();
            confirmLatestDialog();
            assertEquals(View.GONE, form.findViewById(ids[1]).getVisibility());
            form.findViewById(ids[0]).performClick();
            assertTrue(shadowOf(form).getNextStartedActivityForResult() != null);
        }
        assertEquals(Arrays.asList("p0.png", "p1.png", "p3.png", "p4.png", "p5.png"), filesLeft().subList(0, 5));

        form.findViewById(R.id.btnBack).performClick();
        assertTrue(form.isFinishing());
        assertEquals(200, shadowOf(form).getResultCode());
        assertFalse(filesLeft().contains("p0.png"));
    }

    @Test
    public void aShortBalanceOpensRecharge() throws Exception {
        signIn("13800000003");
        MakeHongbaoActivity form = openForm();
        add(form, R.id.lytText, new Intent().putExtra("content", "恭喜"));
        fill(form, "1", "1");
        form.findViewById(R.id.btnPost).performClick();
        assertFalse(form.findViewById(R.id.btnPost).isEnabled());
        waitFor(() -> form.findViewById(R.id.btnPost).isEnabled());
        assertEquals(RechargeActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aFailedStepShowsItAndPostWorksAgain() throws Exception {
        signIn("13800000002");
        fixAt(116.404, 39.915);
        MakeHongbaoActivity form = openForm();
        addPhoto(form, "p.png");
        File empty = new File(file("a.mp3").getPath());
        new FileOutputStream(empty).close();
        add(form, R.id.lytAudio, new Intent().putExtra("audio_path", empty.getPath()).putExtra("audio_duration", "0"));
        fill(form, "2", "2");
        form.findViewById(R.id.btnPost).performClick();
        waitFor(() -> form.findViewById(R.id.btnPost).isEnabled());
        assertEquals("提交失败", latestMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        form.findViewById(R.id.lytAudioPlayer).performLongClick();
        confirmLatestDialog();
        form.findViewById(R.id.btnPost).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals(300, shadowOf(form).getResultCode());
    }
}
