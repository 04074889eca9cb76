package coldfusion.image;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * Reads a CMYK JPEG that the JPEG reader refuses and converts it to an RGB image.
 */
public class ConvertCMYKToRGB {

    public static BufferedImage returnRGBImage(ImageInputStream input) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
