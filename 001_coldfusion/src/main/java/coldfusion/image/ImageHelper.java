package coldfusion.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

/**
 * Helpers that build whole images, such as a CAPTCHA.
 */
public class ImageHelper {

    /**
     * Every font pick, turn, lift, colour and noise point comes from this one source.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * A width x height CAPTCHA of text: each letter in a font picked from the comma list fonts
     * (the logical fonts where none is given), fontSize points, turned and raised at random, over
     * noise lines and dots. Difficulty "low", "medium" or "high" sets how far the letters turn
     * and how much noise there is. The text must fit the image.
     */
    public static Image createCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize) {
        if (text == null || text.length() == 0) {
            throw new ImageException("The CAPTCHA text is empty");
        }
        if (width <= 0 || height <= 0 || fontSize <= 0) {
            throw new ImageException("The CAPTCHA width, height and font size must be positive");
        }
        String level = difficulty == null ? "low" : difficulty.trim().toLowerCase(Locale.ENGLISH);
        int turn, lines, dots;
        if (level.equals("low")) {
            turn = 10; lines = 2; dots = 0;
        } else if (level.equals("medium")) {
            // Noise scales with area: a 200x60 image gets 200 dots at medium and 480 at high.
            turn = 20; lines = 5; dots = width * height / 60;
        } else if (level.equals("high")) {
            turn = 30; lines = 10; dots = width * height / 25;
        } else {
            throw new ImageException("The CAPTCHA difficulty must be low, medium or high: " + difficulty);
        }
        String[] names = fonts == null || fonts.trim().length() == 0
                ? new String[] { Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED } : fonts.split(",");
        Font[] faces = new Font[names.length];
        for (int i = 0; i < names.length; i++) {
            faces[i] = new Font(names[i].trim(), Font.BOLD, fontSize);
        }

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        Font[] chosen = new Font[text.length()];
        int[] advance = new int[text.length()];
        int total = 0, ascent = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each letter's font is chosen and measured before anything is drawn, so the fit check
            // and spacing use the real widths.
            chosen[i] = faces[RANDOM.nextInt(faces.length)];
            FontMetrics fm = g.getFontMetrics(chosen[i]);
            advance[i] = fm.charWidth(text.charAt(i));
            total += advance[i];
            ascent = Math.max(ascent, fm.getAscent());
        }
        if (total > width || ascent > height) {
            // The graphics context is released before throwing, since no image is returned.
            g.dispose();
            throw new ImageException("The CAPTCHA text does not fit a " + width + "x" + height
                    + " image at font size " + fontSize + "; make the image larger or the font smaller");
        }

        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < lines; i++) {
            g.setColor(randomColor(100, 200));
            g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
        }

        // Spreads the spare width evenly around the letters. Width 200 with 140 of letters and 4
        // letters gives a gap of 12 at each edge and between letters.
        int gap = (width - total) / (text.length() + 1);
        int x = gap;
        // Centres the ascent vertically, then raises it by an eighth. Height 60 and ascent 40
        // gives 50 - 5 = 45.
        int baseline = (height + ascent) / 2 - ascent / 8;
        for (int i = 0; i < text.length(); i++) {
            // Lift lies in about plus or minus ascent/8, so 40 gives -5..5. Below ascent 8 there
            // is none, so the bound passed to nextInt stays positive.
            int lift = ascent / 8 == 0 ? 0 : RANDOM.nextInt(ascent / 4 + 1) - ascent / 8;
            double angle = Math.toRadians(RANDOM.nextInt(2 * turn + 1) - turn);
            // Saving and restoring the transform keeps one letter's rotation from adding to the
            // next.
            AffineTransform saved = g.getTransform();
            g.rotate(angle, x + advance[i] / 2.0, baseline + lift - ascent / 2.0);
            g.setFont(chosen[i]);
            g.setColor(randomColor(0, 110));
            g.drawString(String.valueOf(text.charAt(i)), x, baseline + lift);
            g.setTransform(saved);
            x += advance[i] + gap;
        }

        // Dots are written straight to the pixels after the text, so they also fall on the
        // letters.
        for (int i = 0; i < dots; i++) {
            img.setRGB(RANDOM.nextInt(width), RANDOM.nextInt(height), randomColor(0, 200).getRGB());
        }
        g.dispose();
        return new Image(img);
    }

    /**
     * high must exceed low. Each channel lands in [low, high).
     */
    private static Color randomColor(int low, int high) {
        return new Color(low + RANDOM.nextInt(high - low), low + RANDOM.nextInt(high - low), low + RANDOM.nextInt(high - low));
    }
}
