package coldfusion.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Reads a CMYK JPEG that the JPEG reader refuses and converts it to an RGB image.
 */
public class ConvertCMYKToRGB {

    /** The Adobe APP14 transform of YCCK data. */
    private static final int ADOBE_YCCK = 2;

    /**
     * Reads the raw four-channel raster (the JPEG reader gives it even where it cannot give an
     * image), turns YCCK into CMYK, and CMYK into RGB. An Adobe APP14 marker means the samples
     * are stored inverted, as Adobe's programs (and ImageMagick) write them.
     */
    public static BufferedImage returnRGBImage(ImageInputStream input) throws IOException {
        // The whole input is read into memory because it is scanned twice: once for the marker and
        // once by the reader.
        byte[] data = readAll(input);
        int adobeTransform = findAdobeTransform(data);
        Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new IIOException("No JPEG reader");
        }
        javax.imageio.ImageReader reader = readers.next();
        Raster raster;
        try {
            // Seek-forward-only with metadata ignored; readRaster gives the samples without colour
            // conversion.
            reader.setInput(new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(data)), true, true);
            raster = reader.readRaster(0, null);
        } finally {
            // Frees the reader also when reading the raster fails.
            reader.dispose();
        }
        if (raster.getNumBands() != 4) {
            throw new IIOException("Unsupported Image Type");
        }
        int w = raster.getWidth();
        int h = raster.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        WritableRaster out = rgb.getRaster();
        int[] px = new int[4];
        int[] res = new int[3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The raster may not start at (0, 0), hence the offsets.
                raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, px);
                int c = px[0], m = px[1], ye = px[2], k = px[3];
                if (adobeTransform == ADOBE_YCCK) {
                    // YCC to RGB gives the complement of C, M and Y
                    int yy = px[0];
                    double cb = px[1] - 128.0, cr = px[2] - 128.0;
                    c = 255 - clamp(yy + 1.402 * cr);
                    m = 255 - clamp(yy - 0.344136 * cb - 0.714136 * cr);
                    ye = 255 - clamp(yy + 1.772 * cb);
                }
                // Transform 2 also passes here, so every Adobe-marked file, YCCK or not, has all
                // four samples flipped.
                if (adobeTransform >= 0) {
                    c = 255 - c;
                    m = 255 - m;
                    ye = 255 - ye;
                    k = 255 - k;
                }
                // Integer division truncates: c = 0 with k = 128 gives 255 * 127 / 255 = 127.
                res[0] = (255 - c) * (255 - k) / 255;
                res[1] = (255 - m) * (255 - k) / 255;
                res[2] = (255 - ye) * (255 - k) / 255;
                out.setPixel(x, y, res);
            }
        }
        return rgb;
    }

    private static int clamp(double v) {
        // Rounds and keeps the result in 0 to 255.
        return v < 0 ? 0 : v > 255 ? 255 : (int) Math.round(v);
    }

    private static byte[] readAll(ImageInputStream input) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream.
        while ((n = input.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** The transform byte of the Adobe APP14 marker, or -1 where there is none. */
    private static int findAdobeTransform(byte[] d) {
        // Starts after the 2-byte start-of-image marker and walks the segments until a byte is not
        // 0xFF.
        int i = 2;
        while (i + 4 <= d.length && (d[i] & 0xFF) == 0xFF) {
            int marker = d[i + 1] & 0xFF;
            // Start-of-scan (0xDA) and end-of-image (0xD9) end the header segments.
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            // The big-endian segment length counts its own two bytes, so the next marker is at i +
            // 2 + len.
            int len = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
            // 0xEE is APP14. The transform byte follows "Adobe" (5 bytes) and three 2-byte fields,
            // at offset 11.
            if (marker == 0xEE && len >= 12 && i + 4 + 11 < d.length
                    && new String(d, i + 4, 5, java.nio.charset.StandardCharsets.ISO_8859_1).equals("Adobe")) {
                return d[i + 4 + 11] & 0xFF;
            }
            i += 2 + len;
        }
        return -1;
    }
}
