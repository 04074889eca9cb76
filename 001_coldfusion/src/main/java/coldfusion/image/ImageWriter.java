package coldfusion.image;

import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The image formats this server can write.
 */
public class ImageWriter {

    /**
     * The ImageIO writer names, uppercased, sorted, each once, joined by commas (the same form as
     * ImageReader.getReadableFormats).
     */
    public static String getWritableFormats() {
        String[] writeFormats = ImageIO.getWriterFormatNames();
        Arrays.sort(writeFormats);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < writeFormats.length; i++) {
            String name = writeFormats[i].toUpperCase();
            // Wrapping in commas matches whole names only, so "JPEG" is not taken as present
            // inside "JPEG2000".
            if (("," + sb + ",").indexOf("," + name + ",") == -1) {
                // Names that differ only in case are kept once.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(name);
            }
        }
        return sb.toString();
    }

    /** A fixed list on Mac OS, like ImageReader.getReadableFormatsForOSX. */
    public static String getWritableFormatsForOSX() {
        return "BMP,GIF,JPEG,PNG";
    }
}
