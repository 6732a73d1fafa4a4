/*
 * Stand-in for the phone's JPEG encoder, for the Robolectric host, where YuvImage.compressToJpeg
 * writes nothing: the NV21 image's rectangle is encoded with the JDK's own JPEG writer at the
 * quality given.
 */
package com.draderen.wificalling.host;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // The bytes are read as NV21 whatever format the image was built with, while the real
        // class also encodes YUY2.
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth();
        int chroma = width * image.getHeight();
        BufferedImage picture = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int pair = chroma + (y / 2) * width + (x & ~1); // V then U, one pair per 2x2 block
                int v = (nv21[pair] & 0xff) - 128;
                int u = (nv21[pair + 1] & 0xff) - 128;
                int red = clamp(luma + 1.402 * v);
                int green = clamp(luma - 0.344136 * u - 0.714136 * v);
                int blue = clamp(luma + 1.772 * u);
                picture.setRGB(x - rectangle.left, y - rectangle.top, (red << 16) | (green << 8) | blue);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality and rectangle go unchecked, whereas the real method throws
        // IllegalArgumentException when they are out of range.
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return true;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
