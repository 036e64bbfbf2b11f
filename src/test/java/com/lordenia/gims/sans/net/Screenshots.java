/*
 * Renders a laid-out view into a bitmap and saves it as a PNG, printing the file's path and pixel
 * size.
 */
package com.lordenia.gims.sans.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class Screenshots {
    /** Draws a window's decor view into a PNG (needs @GraphicsMode(NATIVE)). */
    static void save(View decor, File file) throws IOException {
        // Sized from the view's current layout; a view not yet laid out has zero width or height,
        // and createBitmap throws on either.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
