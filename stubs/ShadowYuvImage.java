// Stand-in for the platform's YUV-to-JPEG encoder, which Robolectric lacks (there
// YuvImage.compressToJpeg writes nothing and returns false): a Robolectric shadow that writes a real
// JPEG of the NV21 frame's luminance through Bitmap.compress.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // No bounds check: the platform throws IllegalArgumentException for a rectangle outside
        // the image.
        byte[] data = realImage.getYuvData();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int luminance = data[(rectangle.top + y) * realImage.getWidth() + rectangle.left + x] & 0xff;
                pixels[y * rectangle.width() + x] = 0xff000000 | luminance * 0x010101;
            }
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
