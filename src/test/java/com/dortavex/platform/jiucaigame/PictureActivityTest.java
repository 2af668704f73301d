/*
 * Checks PictureActivity's pager: show builds the viewer with a list of picture addresses and an
 * empty description list. page maps a position to the pager's child view, since the pager attaches
 * pages in reverse order. The tests wait for each page's loading panel to hide, then check the
 * drawable or the error panel and the "n/total" counter text.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PictureActivityTest extends ServerTestCase {

    /**
     * The base address of the seed pictures is shared with HomeContentHongbaoTest.
     */
    private static final String FILES = HomeContentHongbaoTest.FILES;

    private PictureActivity pictures;
    private ViewPager pager;

    private void show(String... urls) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class);
        intent.putExtra("imgUrl", new ArrayList<>(Arrays.asList(urls)));
        // The viewer is given an empty description list.
        intent.putExtra("imgDes", new ArrayList<String>());
        pictures = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        pager = pictures.findViewById(R.id.viewPager_picture);
    }

    private View page(int position) {
        // The pager adds each page at index 0, so the last attached page comes first.
        return pager.getChildAt(pager.getChildCount() - 1 - position);
    }

    private String counter() {
        return ((TextView) pictures.findViewById(R.id.txtPictureNum)).getText().toString();
    }

    @Test
    public void eachPictureShowsWithItsCounter() throws Exception {
        // A local 40x30 picture placed between two downloaded ones.
        File local = file("photo.png", 40, 30);
        show(FILES + "seed-lantern.png", local.getPath(), FILES + "seed-dumplings.png");

        // Only the two downloaded pages are waited for; the loop below expects the local page to
        // be loaded by then as well.
        waitFor(() -> page(0).findViewById(R.id.lyt_loading).getVisibility() == View.GONE
                && page(2).findViewById(R.id.lyt_loading).getVisibility() == View.GONE);
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) page(i).findViewById(R.id.customPictureView)).getDrawable());
            assertEquals(View.GONE, page(i).findViewById(R.id.lyt_load_error).getVisibility());
        }
        // The drawable's intrinsic width must be 96 for the first seed picture and 40 for the
        // local file's 40-pixel width.
        assertEquals(96, ((ImageView) page(0).findViewById(R.id.customPictureView)).getDrawable().getIntrinsicWidth());
        assertEquals(40, ((ImageView) page(1).findViewById(R.id.customPictureView)).getDrawable().getIntrinsicWidth());
        assertEquals("1/3", counter());
        // The first counter is set while the viewer lays out, and shows in the room it was given.
        assertTrue(pictures.findViewById(R.id.txtPictureNum).getWidth() > 0);
        // Jumping without smooth scrolling updates the counter at once, to "3/3".
        pager.setCurrentItem(2, false);
        assertEquals("3/3", counter());
    }

    @Test
    public void aPictureThatCannotLoadShowsTheErrorPanel() throws Exception {
        // nothing listens on port 1, so the secure address is downloaded and fails
        show(FILES + "missing.png", "https://localhost:1/seed-lantern.png");
        // The wait is per page, because each address fails on its own schedule.
        for (int i = 0; i < 2; i++) {
            View page = page(i);
            waitFor(() -> page.findViewById(R.id.lyt_loading).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, page.findViewById(R.id.lyt_load_error).getVisibility());
        }
        assertEquals("1/2", counter());
    }
}
