// Stand-in for Minecraft's NativeImage (class_1011): an opaque image that writes a real PNG.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private BufferedImage image;

    public class_1011(int width, int height) {
        // Pixels are RGB with no alpha and start black here; Minecraft's NativeImage holds RGBA
        // pixels.
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /** writeTo */
    public void method_4325(File file) throws IOException {
        if (image == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (!ImageIO.write(image, "png", file)) {
            throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        image = null;
    }
}
