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
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoActivityTest extends ServerTestCase {

    @Test
    public void aCameraShotAndAGalleryPickGoIntoTheFormsGrid() throws Exception {
        MakeHongbaoActivity form = MakeHongbaoActivityTest.openForm();
        Intent started = MakeHongbaoActivityTest.open(form, R.id.lytPhoto);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent(started)).setup().get();
        Intent camera = MakeHongbaoActivityTest.open(photo, R.id.btnCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its picture to the file behind the given content Uri (the
        // provider's external_files root) and answers with no data.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(photo.getPackageName() + ".fileprovider", output.getAuthority());
        File shot = new File(photo.getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        Files.move(file("shot.png").toPath(), shot.toPath());
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        assertEquals(Uri.fromFile(shot), shadowOf(photo).getResultIntent().getData());
        MakeHongbaoActivityTest.returnTo(form, started, photo);

        // The gallery answers with an item of the media store, which knows its file.
        final File picked = file("picked.png");
        Uri item = Uri.parse("content://media/external/images/media/7");
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{uri.equals(item) ? picked.getPath() : null});
                return cursor;
            }
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        started = MakeHongbaoActivityTest.open(form, R.id.lytPhoto);
        photo = Robolectric.buildActivity(PhotoActivity.class, new Intent(started)).setup().get();
        Intent gallery = MakeHongbaoActivityTest.open(photo, R.id.btnGallery);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(item));
        MakeHongbaoActivityTest.returnTo(form, started, photo);

        GridView grid = form.findViewById(R.id.customGridViewImages);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        Intent picture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(Arrays.asList(shot.getPath(), picked.getPath()), picture.getStringArrayListExtra("imgUrl"));
    }
}
