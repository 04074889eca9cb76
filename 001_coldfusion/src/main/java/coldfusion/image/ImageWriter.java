package coldfusion.image;

/**
 * The image formats this server can write.
 */
public class ImageWriter {

    public static String getWritableFormats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getWritableFormatsForOSX() {
        throw new UnsupportedOperationException("not written yet");
    }
}
