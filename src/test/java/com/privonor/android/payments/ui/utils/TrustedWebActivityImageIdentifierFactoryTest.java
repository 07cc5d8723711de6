/*
 * Checks that image identifiers built from app resources and from files identify an image by its
 * bytes. The square drawable is copied to a temp file, and its Drawable and File identifiers must
 * share a content hash, while another drawable's hash must differ. It also checks that File
 * records the file's size, that an identifier round-trips through its string form, and that a
 * missing file yields null.
 */
package com.privonor.android.payments.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.privonor.android.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class TrustedWebActivityImageIdentifierFactoryTest {
    @Test
    public void identifiesAnImageByItsContent() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // deleteOnExit removes the copy when the JVM exits, so the test needs no cleanup step of
        // its own.
        final File copy = File.createTempFile("square", ".png");
        copy.deleteOnExit();
        // The raw resource stream yields the drawable's stored bytes, so the copy is byte-for-byte
        // the same as the resource.
        try (InputStream png = context.getResources().openRawResource(R.drawable.square)) {
            Files.copy(png, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        final TrustedWebActivityImageIdentifier.Drawable square =
                TrustedWebActivityImageIdentifier.Drawable.create(context, R.drawable.square);
        final TrustedWebActivityImageIdentifier.File file =
                TrustedWebActivityImageIdentifier.File.create(context, copy.getPath());
        assertEquals(square.getContentHash(), file.getContentHash());
        assertEquals(copy.length(), file.getSize());
        assertNotEquals(square.getContentHash(),
                TrustedWebActivityImageIdentifier.Drawable.create(context, R.drawable.privonor_mobile_twa_splash).getContentHash());
        // Two Drawable identifiers created for the same resource are equal.
        assertEquals(square, TrustedWebActivityImageIdentifier.Drawable.create(context, R.drawable.square));
        assertEquals(file, TrustedWebActivityImageIdentifier.Companion.fromString(file.toString()));
        // A path to a file that does not exist makes File.create return null instead of an
        // identifier.
        assertNull(TrustedWebActivityImageIdentifier.File.create(context, new File(copy.getParent(), "missing.png").getPath()));
    }
}
