/*
 * Opens the settings screen as a signed-in user and taps its list rows by title. Editing the
 * profile starts ProfileActivity. Quitting finishes the screen with result code 1000, and that
 * result makes HomeActivity finish too. The version check either offers a newer APK, downloads it
 * and hands it to the installer through the app's FileProvider, finds nothing newer, or asks for
 * the network when none is active.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyDevice;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends ServerTestCase {

    /**
     * server.version_code is a JVM-wide system property; the update test sets it to 2 to make a
     * newer version available. Clearing it after every test keeps the other tests, such as the one
     * expecting nothing newer, from inheriting it.
     */
    @After
    public void clearVersion() {
        System.clearProperty("server.version_code");
    }

    /**
     * Looks for the row among the ListView's laid-out children and clicks it with its position and
     * id, as a user's tap would. getChildCount counts only rows already laid out, which is why the
     * tests build the activity visible. A missing title fails the test with that title.
     */
    private static void tap(SettingActivity setting, String title) {
        ListView list = (ListView) setting.findViewById(R.id.listViewSetting);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString().equals(title)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void editsTheProfileAndQuitsTheApp() throws Exception {
        signIn("13800000002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeContentMyTest.myPage(home).findViewById(R.id.lytSetting).performClick();
        // Settings is started for a result; the request intent is kept so the result can be fed
        // back to home below.
        ShadowActivity.IntentForResult toSetting = shadowOf(home).getNextStartedActivityForResult();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, new Intent(toSetting.intent)).setup().visible().get();

        tap(setting, "编辑资料");
        assertEquals(ProfileActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        tap(setting, "退出应用");
        assertTrue(setting.isFinishing());
        // 1000 is the quit result; home reacts to it by finishing itself.
        assertEquals(1000, shadowOf(setting).getResultCode());
        shadowOf(home).receiveResult(toSetting.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertTrue(home.isFinishing());
    }

    @Test
    public void offersANewerVersionAndHandsItsApkToTheInstaller() throws Exception {
        signIn("13800000002");
        System.setProperty("server.version_code", "2");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        tap(setting, "检查版本更新");
        // The version check runs off the main thread, so the test polls until the update dialog is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString().startsWith("发现新版本"));

        // Confirming starts the download; the install intent appears only after the file is
        // written, hence the second wait.
        dialog.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
        Intent install = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        // The APK is handed over as a content URI under the package's fileprovider authority
        // rather than as a file path.
        assertEquals("content", apk.getScheme());
        assertEquals(setting.getPackageName() + ".fileprovider", apk.getAuthority());
        File file = new MyDevice(setting).getApkFile();
        // The downloaded file opens as a zip holding version.txt, which shows the whole archive
        // arrived.
        ZipFile zip = new ZipFile(file);
        assertNotNull(zip.getEntry("version.txt"));
        zip.close();

        // the next start removes the downloaded file
        Robolectric.buildActivity(LoadActivity.class).setup();
        assertFalse(file.exists());
    }

    @Test
    public void noNewerVersionOffersNothingAndOfflineAsksForTheNetwork() throws Exception {
        signIn("13800000002");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        tap(setting, "检查版本更新");
        // There is no dialog to wait for here, so the test gives the worker a fixed second and
        // runs pending main-thread work before asserting that none appeared.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check stops at once: the message is asserted without waiting,
        // so no request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(setting, "检查版本更新");
        assertEquals("请检查网络", latestMessage());
    }
}
