// Stand-in for ML Kit's InputImage (see README): ML Kit's engine is an Android native library that
// cannot run on the JVM. Holds the decoded photo for the stand-in's readers.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class InputImage {

    private final BufferedImage image;

    private InputImage(BufferedImage image) {
        this.image = image;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BufferedImage image = in == null ? null : ImageIO.read(in);
            if (image == null) throw new IOException("Unreadable image: " + uri);
            return new InputImage(image);
        }
    }

    public BufferedImage getImage() {
        return image;
    }
}
