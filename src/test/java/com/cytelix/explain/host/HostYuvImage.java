package com.cytelix.explain.host;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** YuvImage's JPEG encoder (its native part does nothing on Robolectric): the NV21 data in the crop rect as a JPEG. */
@Implements(YuvImage.class)
public class HostYuvImage {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] data = image.getYuvData();
        int[] strides = image.getStrides();
        int chroma = strides[0] * image.getHeight(); // NV21: the Y plane, then V and U interleaved at half size
        // the real YuvImage keeps the constructor's data and strides; Y, Cb, Cr are full-range JFIF values, as libjpeg takes them
        BufferedImage rgb = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int row = rect.top; row < rect.bottom; row++) {
            for (int col = rect.left; col < rect.right; col++) {
                int y = data[row * strides[0] + col] & 0xFF, vu = chroma + row / 2 * strides[1] + col / 2 * 2;
                int v = (data[vu] & 0xFF) - 128, u = (data[vu + 1] & 0xFF) - 128;
                rgb.setRGB(col - rect.left, row - rect.top, clamp(y + 1.402 * v) << 16
                        | clamp(y - 0.344136 * u - 0.714136 * v) << 8 | clamp(y + 1.772 * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
        return true;
    }

    private static int clamp(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
