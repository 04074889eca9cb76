package coldfusion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The image functions' calls into Image, made as CFPage makes them, each result checked on the
 * file written and read back.
 */
public class ImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int rgb(Image img, int x, int y) {
        return img.getCurrentImage().getRGB(x, y) & 0xFFFFFF;
    }

    private static void assertRed(int px) {
        // Tolerant because CMYK to RGB conversion is inexact: red must be above 240, with green
        // and blue near zero (together below 0x1010).
        assertTrue(Integer.toHexString(px), (px >> 16 & 0xFF) > 240 && (px & 0xFFFF) < 0x1010);
    }

    /** ImageNew, ImageResize, ImageRotate, ImageDrawLine, ImageWrite, IsImageFile and ImageRead. */
    @Test
    public void newResizeRotateDrawWriteRead() throws Exception {
        Image img = new Image("", 10, 20, "rgb", "red");
        assertEquals(10, img.getWidth());
        assertEquals(20, img.getHeight());
        assertEquals(0xFF0000, rgb(img, 3, 7));
        // An empty height keeps the aspect ratio: 10x20 resized to width 5 becomes 5x10.
        img.resize("5", "", Image.HIGHESTQUALITY);
        assertEquals(5, img.getWidth());
        assertEquals(10, img.getHeight());
        // A quarter turn about the centre swaps the sides: 5x10 becomes 10x5.
        img.rotate(img.getWidth() / 2, img.getHeight() / 2, 90f, null);
        assertEquals(10, img.getWidth());
        assertEquals(5, img.getHeight());
        img.setColor("blue");
        // A horizontal line across the full width at y=2. Row 4 stays red.
        img.drawLine(0, 2, 9, 2);
        String p = new File(tmp.getRoot(), "out").getPath();
        // Quality .75 with overwrite on. The same call with overwrite off must fail, because the
        // file now exists.
        img.write(p + ".png", .75f, true, null);
        Image back = new Image(p + ".png", null);
        assertEquals(10, back.getWidth());
        assertEquals(5, back.getHeight());
        assertEquals(0x0000FF, rgb(back, 5, 2));
        assertEquals(0xFF0000, rgb(back, 5, 4));
        try {
            img.write(p + ".png", .75f, false, null);
            fail("overwrite off");
        } catch (ImageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exists"));
        }
    }

    /**
     * A CMYK JPEG reads as RGB; its EXIF tags. Made by Debian's ImageMagick and exiftool:
     * convert -size 8x6 xc:red -colorspace CMYK cmyk-exif.jpg; exiftool -Make=TestCam -Model=M28 cmyk-exif.jpg
     */
    @Test
    public void cmykJpegAndExif() throws Exception {
        String path = new File(getClass().getResource("cmyk-exif.jpg").toURI()).getPath();
        Image img = new Image(path, null);
        assertEquals(8, img.getWidth());
        assertEquals(6, img.getHeight());
        assertEquals(BufferedImage.TYPE_INT_RGB, img.getCurrentImage().getType());
        // Checks the centre pixel.
        assertRed(img.getCurrentImage().getRGB(4, 3));
        // where the JPEG reader refuses CMYK, ImageReader converts with ConvertCMYKToRGB
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            assertRed(ConvertCMYKToRGB.returnRGBImage(in).getRGB(4, 3));
        }
        assertEquals("TestCam", img.getExifTag("make", null));
        try {
            img.getExifTag("Lens Model", null);
            fail("no such tag");
        } catch (ImageException e) {
            assertTrue(e.getMessage().contains("Lens Model"));
        }
    }

    @Test
    public void readingAMissingFileFails() {
        try {
            new Image(new File(tmp.getRoot(), "nothere.png").getPath(), null);
            fail("read a missing file");
        } catch (ImageReader.ImageReadingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nothere.png"));
        }
    }

    /** The Base64 round trip in a data URL, then a reflected border and a quarter-turn flip. */
    @Test
    public void base64BorderAndFlip() throws Exception {
        Image img = new Image("", 2, 1, "rgb", "white");
        img.setColor("#00FF00");
        // A 2x1 row of white then green.
        img.drawPoint(1, 0);
        File f = tmp.newFile("b64.txt");
        img.writeBase64(f.getPath(), "png", true, true);
        Image back = new Image();
        back.readBase64(new String(java.nio.file.Files.readAllBytes(f.toPath()), "US-ASCII"));
        // A reflected border of 2 mirrors the edge pixels outward. [w,g] becomes [g,w | w,g |
        // g,w], 6 wide; the height is 1 + 4 = 5.
        back.addBorder(2, "reflect", null);
        int[] row = new int[6];
        for (int x = 0; x < 6; x++) {
            row[x] = rgb(back, x, 0);
        }
        int w = 0xFFFFFF, g = 0x00FF00;
        assertEquals(Arrays.toString(new int[] { g, w, w, g, g, w }), Arrays.toString(row));
        // Flipping by 90 turns 6x5 into 5x6. The green pixel ends up at (4,0).
        back.flip("90");
        assertEquals(5, back.getWidth());
        assertEquals(6, back.getHeight());
        assertEquals(g, rgb(back, 4, 0));
    }

    /** ImageCreateCaptcha: the asked size, and text that cannot fit is refused. */
    @Test
    public void captcha() {
        // createCaptcha takes the height before the width.
        Image img = ImageHelper.createCaptcha(40, 150, "x7Kp", "high", null, 24);
        assertEquals(150, img.getWidth());
        assertEquals(40, img.getHeight());
        try {
            // 11 characters at size 24 do not fit in 30 pixels of width.
            ImageHelper.createCaptcha(40, 30, "toolongtext", "low", null, 24);
            fail("text wider than the image");
        } catch (ImageException e) {
            assertTrue(e.getMessage().contains("does not fit"));
        }
    }
}
