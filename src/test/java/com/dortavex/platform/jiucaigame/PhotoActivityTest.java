/*
 * Follows two pictures from PhotoActivity into the form's grid: a camera shot written to the file
 * behind a FileProvider Uri, and a gallery pick served by the shadow content resolver. Each
 * PhotoActivity is built from a copy of the form's start intent, answered through its shadow, and
 * its result is handed back to the form. The test then opens the picture viewer from the grid to
 * read both paths, and checks that back deletes the form's copy of the picked picture but not the
 * original.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // The camera Uri must come from the app's provider, whose authority is the package name
        // plus ".fileprovider".
        assertEquals(photo.getPackageName() + ".fileprovider", output.getAuthority());
        // Stripping the "/external_files/" root from the Uri path gives the matching file under
        // the external files directory.
        File shot = new File(photo.getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        Files.move(file("shot.png").toPath(), shot.toPath());
        // Answers with null data, as a camera does when it was given EXTRA_OUTPUT.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        // PhotoActivity finishes and returns the shot as a plain file Uri.
        assertEquals(Uri.fromFile(shot), shadowOf(photo).getResultIntent().getData());
        MakeHongbaoActivityTest.returnTo(form, started, photo);

        // The gallery answers with an item of the media store, which serves its file.
        final File picked = file("picked.png");
        Uri item = Uri.parse("content://media/external/images/media/7");
        // From here on the resolver serves the picked file's bytes for this media Uri.
        shadowOf(form.getContentResolver()).registerInputStream(item, new FileInputStream(picked));
        started = MakeHongbaoActivityTest.open(form, R.id.lytPhoto);
        photo = Robolectric.buildActivity(PhotoActivity.class, new Intent(started)).setup().get();
        Intent gallery = MakeHongbaoActivityTest.open(photo, R.id.btnGallery);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(item));
        MakeHongbaoActivityTest.returnTo(form, started, photo);

        GridView grid = form.findViewById(R.id.customGridViewImages);
        assertEquals(2, grid.getAdapter().getCount());
        // Tapping position 1 opens PictureActivity with the paths of both grid images in "imgUrl".
        grid.performItemClick(null, 1, 1);
        Intent picture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        List<String> images = picture.getStringArrayListExtra("imgUrl");
        // The camera shot is used in place, at its own path.
        assertEquals(shot.getPath(), images.get(0));
        // The form has its own copy of the picked picture, and deletes only that on back.
        File copy = new File(images.get(1));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        form.findViewById(R.id.btnBack).performClick();
        assertFalse(copy.exists());
        assertTrue(picked.exists());
    }
}
