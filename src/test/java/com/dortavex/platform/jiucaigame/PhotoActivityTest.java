package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoActivityTest extends ServerTestCase {

    private MakeHongbaoActivity form;
    private Intent started;

    private PhotoActivity openPhoto() throws Exception {
        form.findViewById(R.id.lytPhoto).performClick();
        started = shadowOf(form).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PhotoActivity.class, new Intent(started)).setup().get();
    }

    @Test
    public void aCameraShotGoesIntoTheFormsGrid() throws Exception {
        form = MakeHongbaoActivityTest.openForm();
        PhotoActivity photo = openPhoto();
        photo.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app writes its picture to the file behind the given content Uri (the
        // provider's external_files root) and answers with no data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(photo.getPackageName() + ".fileprovider", output.getAuthority());
        File shot = new File(photo.getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        Files.move(MakeHongbaoActivityTest.file("shot.png").toPath(), shot.toPath());
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        Uri uri = shadowOf(photo).getResultIntent().getData();
        assertEquals("file", uri.getScheme());
        assertTrue(new File(uri.getPath()).length() > 0);

        MakeHongbaoActivityTest.returnTo(form, started, photo);
        GridView grid = form.findViewById(R.id.customGridViewImages);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent picture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(uri.getPath(), picture.getStringArrayListExtra("imgUrl").get(0));
    }

    @Test
    public void aGalleryPickGoesIntoTheGridAndCancelsAddNothing() throws Exception {
        final File picked = MakeHongbaoActivityTest.file("picked.png");
        // The system's media store answers for the picked item with its file.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{picked.getPath()});
                return cursor;
            }
            public String getType(Uri uri) { return "image/png"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        form = MakeHongbaoActivityTest.openForm();
        PhotoActivity photo = openPhoto();
        photo.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(photo).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertTrue(!photo.isFinishing());
        photo.findViewById(R.id.btnGallery).performClick();
        gallery = shadowOf(photo).getNextStartedActivityForResult();
        shadowOf(photo).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(photo.isFinishing());
        MakeHongbaoActivityTest.returnTo(form, started, photo);

        PhotoActivity back = openPhoto();
        back.findViewById(R.id.btnBack).performClick();
        MakeHongbaoActivityTest.returnTo(form, started, back);
        GridView grid = form.findViewById(R.id.customGridViewImages);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(picked.getPath(), shadowOf(form).getNextStartedActivityForResult().intent.getStringArrayListExtra("imgUrl").get(0));
    }
}
