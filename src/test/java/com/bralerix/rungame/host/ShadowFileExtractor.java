/*
 * Makes setDataSource throw IOException for a path that is not an existing regular file, and
 * otherwise leaves the path to Robolectric's extractor.
 */
package com.bralerix.rungame.host;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.File;
import java.io.IOException;

/**
 * The device's extractor refuses a path with no file behind it; Robolectric's reads no files.
 */
@Implements(MediaExtractor.class)
public class ShadowFileExtractor extends ShadowMediaExtractor {
    @Implementation
    protected void setDataSource(String path) {
        // The generic cast lets a checked IOException escape a method that does not declare it.
        if (!new File(path).isFile()) ShadowFileExtractor.<RuntimeException>raise(new IOException("No such file: " + path));
        super.setDataSource(path);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable ex) throws E {
        throw (E)ex;
    }
}
