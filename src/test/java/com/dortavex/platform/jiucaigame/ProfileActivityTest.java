/*
 * Tests ProfileActivity against the server. The first test runs the whole flow: from home's
 * profile page to the profile screen, an avatar shot through PhotoActivity and the crop screen, a
 * nickname, sex and summary, then back, checking the local preferences, the server profile and
 * home's page. Child screens are built from copies of their start intents, and their results are
 * passed back by hand through the shadows. The other tests cover an upload still running when the
 * screen is left, leaving with no change, and an empty nickname.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends ServerTestCase {

    private static JSONObject serverProfile() throws Exception {
        MyHttpURLConnection connection = new MyHttpURLConnection(RuntimeEnvironment.getApplication());
        String host = RuntimeEnvironment.getApplication().getString(R.string.app_host_aip_url);
        // Reads the "data" object of /user/profile for whichever user is signed in.
        return new JSONObject(connection.getServerReturnString(host + "/user/profile", null)).getJSONObject("data");
    }

    /** Starts the screen the intent names and returns it. */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Fails if the recorded intent names another screen; the screen is then built on a copy of
        // the intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, new Intent(intent)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editsEverythingAndHomeShowsIt() throws Exception {
        signIn("13800000002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeContentMy page = HomeContentMyTest.myPage(home);
        waitFor(() -> HomeContentMyTest.text(page, R.id.txtNickname).equals("阿明"));
        // the old avatar's download must not land after the new one is saved
        waitFor(() -> !new MySharedPreferences(home).getString("figure", "").isEmpty());
        page.findViewById(R.id.txtNickname).performClick();
        ShadowActivity.IntentForResult toProfile = shadowOf(home).getNextStartedActivityForResult();
        ProfileActivity profile = start(ProfileActivity.class, toProfile.intent);
        assertEquals("阿明", text(profile, R.id.txtNickname));

        // avatar: the camera through PhotoActivity, then the system crop screen
        profile.findViewById(R.id.lytFigure).performClick();
        ShadowActivity.IntentForResult toPhoto = shadowOf(profile).getNextStartedActivityForResult();
        PhotoActivity photo = start(PhotoActivity.class, toPhoto.intent);
        photo.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());
        // A blue 400x300 bitmap stands for the camera's picture.
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // the camera writes the shot into the file its content Uri names (external-files-path ".")
        Uri output = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri path minus its "/external_files/" root names the file under the external files
        // directory.
        OutputStream out = new FileOutputStream(new File(photo.getExternalFilesDir(null), output.getPath().substring("/external_files/".length())));
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Null data, as a camera answers when it writes to EXTRA_OUTPUT.
        shadowOf(photo).receiveResult(toCamera.intent, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        Uri photoUri = shadowOf(photo).getResultIntent().getData();
        assertEquals("file", photoUri.getScheme());
        shadowOf(profile).receiveResult(toPhoto.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());

        ShadowActivity.IntentForResult toCrop = shadowOf(profile).getNextStartedActivityForResult();
        // The profile answers a picked photo by starting the system crop screen on that same Uri.
        assertEquals("com.android.camera.action.CROP", toCrop.intent.getAction());
        assertEquals(photoUri, toCrop.intent.getData());
        // The crop screen's answer is the top-left 300x300 of the shot, returned as a bitmap in
        // the "data" extra.
        Bitmap cropped = Bitmap.createBitmap(BitmapFactory.decodeFile(photoUri.getPath()), 0, 0, 300, 300);
        shadowOf(profile).receiveResult(toCrop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The avatar view must show the cropped bitmap, 300 pixels wide.
        assertEquals(300, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imgFigure)).getDrawable()).getBitmap().getWidth());
        // The test polls the profile's Figure_Http field until it is set, and takes that as the
        // sign that the avatar upload has answered.
        waitFor(() -> ReflectionHelpers.getField(profile, "Figure_Http") != null);

        // nickname
        profile.findViewById(R.id.lytNickname).performClick();
        ShadowActivity.IntentForResult toNickname = shadowOf(profile).getNextStartedActivityForResult();
        NicknameActivity nickname = start(NicknameActivity.class, toNickname.intent);
        assertEquals("阿明", text(nickname, R.id.txtNickname));
        ((EditText) nickname.findViewById(R.id.txtNickname)).setText(" 明哥 ");
        nickname.findViewById(R.id.btnSave).performClick();
        shadowOf(profile).receiveResult(toNickname.intent, shadowOf(nickname).getResultCode(), shadowOf(nickname).getResultIntent());
        assertEquals("明哥", text(profile, R.id.txtNickname));

        // sex
        profile.findViewById(R.id.lytSex).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lytFemale).performClick();
        assertEquals("女", text(profile, R.id.txtSex));

        // summary
        profile.findViewById(R.id.lytSignature).performClick();
        ShadowActivity.IntentForResult toSignature = shadowOf(profile).getNextStartedActivityForResult();
        SignatureActivity signature = start(SignatureActivity.class, toSignature.intent);
        ((EditText) signature.findViewById(R.id.txtSummary)).setText("爱喝茶");
        signature.findViewById(R.id.btnSave).performClick();
        shadowOf(profile).receiveResult(toSignature.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertEquals("爱喝茶", text(profile, R.id.txtSummary));

        // The preferences already hold every edit before the screen is left.
        MySharedPreferences preferences = new MySharedPreferences(profile);
        assertEquals("明哥", preferences.getString("nickname", ""));
        assertEquals("女", preferences.getString("sex", ""));
        assertEquals("爱喝茶", preferences.getString("summary", ""));

        profile.findViewById(R.id.btnBack).performClick();
        // The screen finishes only after its save on back has run, so the test polls; the server
        // checks below rely on that wait.
        waitFor(() -> profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        JSONObject onServer = serverProfile();
        assertEquals("明哥", onServer.getString("nickname"));
        assertEquals("0", onServer.getString("sex"));
        assertEquals("爱喝茶", onServer.getString("summary"));
        InputStream avatar = new URL(onServer.getString("avatar")).openStream();
        // The server's avatar must decode to the 300-pixel-wide crop.
        assertEquals(300, BitmapFactory.decodeStream(avatar).getWidth());
        avatar.close();

        // Home's page refreshes from the profile screen's result.
        shadowOf(home).receiveResult(toProfile.intent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        assertEquals("明哥", HomeContentMyTest.text(page, R.id.txtNickname));
        assertEquals("爱喝茶", HomeContentMyTest.text(page, R.id.txtSummary));
        assertEquals(300, HomeContentMyTest.figure(page).getWidth());
    }

    @Test
    public void anAvatarStillUploadingWhenTheScreenIsLeftReachesTheServer() throws Exception {
        signIn("13800000003");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.lytFigure).performClick();
        Intent toPhoto = shadowOf(profile).getNextStartedActivityForResult().intent;
        // PhotoActivity is skipped: the profile screen is answered directly with a 300x300 file.
        shadowOf(profile).receiveResult(toPhoto, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("p.png", 300, 300))));
        Intent toCrop = shadowOf(profile).getNextStartedActivityForResult().intent;
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        shadowOf(profile).receiveResult(toCrop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // back before the upload's callback has run on the main looper
        profile.findViewById(R.id.btnBack).performClick();
        // The avatar must reach the server even though the screen was left before the upload's
        // callback ran.
        waitFor(() -> !serverProfile().getString("avatar").isEmpty());
    }

    @Test
    public void leavingWithoutAChangeSendsNothing() throws Exception {
        signIn("13800000002");
        MySharedPreferences preferences = new MySharedPreferences(RuntimeEnvironment.getApplication());
        // A local nickname that differs from the server's, so that a stray save would change the
        // server.
        preferences.putString("nickname", "本地名");
        preferences.commit();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("本地名", text(profile, R.id.txtNickname));

        // A real back key press, down then up, instead of the screen's back button.
        profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(profile.isFinishing());
        // With no changes the screen finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
        // Gives any request sent on leaving 300 ms to land before the server's nickname is checked
        // to be unchanged.
        Thread.sleep(300);
        assertEquals("阿明", serverProfile().getString("nickname"));
    }

    @Test
    public void anEmptyNicknameIsAskedFor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NicknameActivity.class).putExtra("nickname", "阿明");
        NicknameActivity nickname = Robolectric.buildActivity(NicknameActivity.class, intent).setup().get();
        ((EditText) nickname.findViewById(R.id.txtNickname)).setText("   ");
        nickname.findViewById(R.id.btnSave).performClick();
        assertEquals("请输入昵称", latestMessage());
        // Save shows the prompt and keeps the screen open.
        assertFalse(nickname.isFinishing());
    }
}
