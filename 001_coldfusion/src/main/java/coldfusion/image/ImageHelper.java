package coldfusion.image;

/**
 * Helpers that build whole images, such as a CAPTCHA.
 */
public class ImageHelper {

    public static Image createCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize) {
        throw new UnsupportedOperationException("not written yet");
    }
}
