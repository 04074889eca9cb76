package coldfusion.image;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.AttributedString;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.jsp.PageContext;

/**
 * An image value of CFML: the picture, its drawing state and the operations of the Image
 * functions.
 */
public class Image {

    /** The interpolation used when a function is given none. */
    public static final String HIGHESTQUALITY = "highestQuality";

    /** The picture; null until an empty image (ImageNew()) is read into. */
    private BufferedImage image;

    /** Where the picture came from: a File, a URL, the bytes read, or null for a new canvas. */
    private Object source;

    /** The source as given (a path or URL), for ImageInfo and for ImageWrite with no destination. */
    private String sourcePath;

    /** The source's format name (its file extension or the reader's name); null for a canvas. */
    private String format;

    // The drawing state, applied to each drawing call.
    private Color color = Color.WHITE;
    private Color background = Color.BLACK;
    private Color xorColor;
    private Stroke stroke = new BasicStroke();
    private Composite composite = AlphaComposite.SrcOver;
    private boolean antiAliasing = true;
    private AffineTransform axis = new AffineTransform();

    public Image() {
    }

    public Image(String path, PageContext pageContext) {
        read(path, pageContext);
    }

    /** A copy of image with its drawing state; copy false shares the picture itself. */
    public Image(Image image, boolean copy) {
        image.checkImage();
        this.image = copy ? copyOf(image.image) : image.image;
        this.source = image.source;
        this.sourcePath = image.sourcePath;
        this.format = image.format;
        this.color = image.color;
        this.background = image.background;
        this.xorColor = image.xorColor;
        this.stroke = image.stroke;
        this.composite = image.composite;
        this.antiAliasing = image.antiAliasing;
        // The axis is copied because translateAxis, rotateAxis and shearAxis change it in place.
        // The other state fields are only ever replaced, so sharing them keeps the two images
        // apart.
        this.axis = new AffineTransform(image.axis);
    }

    public Image(byte[] bytes) {
        readBytes(bytes);
    }

    public Image(BufferedImage image) {
        // The picture is wrapped, not copied, and there is no source or format, so getImageBytes
        // gives PNG and the metadata is empty.
        this.image = image;
    }

    public Image(String source, int width, int height, String type) {
        this(source, width, height, type, null);
    }

    /**
     * A blank source makes a canvas of the given size and type ("rgb", "argb" or "grayscale")
     * filled with canvasColor (black, or transparent for argb, when none is given); otherwise
     * the image is read from source and the size is not used.
     */
    public Image(String source, int width, int height, String type, String canvasColor) {
        // A non-blank source takes precedence, and width, height, type and canvasColor are then
        // not used.
        if (source != null && source.trim().length() > 0) {
            read(source, null);
            return;
        }
        if (width <= 0 || height <= 0) {
            throw new ImageException("The width and height of a new image must be positive: " + width + "x" + height);
        }
        String t = type == null ? "rgb" : type.trim().toLowerCase(Locale.ENGLISH);
        int imageType;
        if (t.equals("rgb")) {
            imageType = BufferedImage.TYPE_INT_RGB;
        } else if (t.equals("argb")) {
            imageType = BufferedImage.TYPE_INT_ARGB;
        } else if (t.equals("grayscale")) {
            imageType = BufferedImage.TYPE_BYTE_GRAY;
        } else {
            throw new ImageException("Invalid image type " + type + ": it must be rgb, argb or grayscale");
        }
        this.image = new BufferedImage(width, height, imageType);
        // Without a canvasColor the pixels stay zero: black for rgb and grayscale, transparent for
        // argb.
        if (canvasColor != null && canvasColor.trim().length() > 0) {
            Graphics2D g = this.image.createGraphics();
            g.setColor(parseColor(canvasColor));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
    }

    // ---- reading and writing

    /** Reads a URL (http, https, ftp, file) or a file; a relative path is resolved for the page. */
    private void read(String path, PageContext pageContext) {
        if (path == null || path.trim().length() == 0) {
            throw new ImageException("No image source given");
        }
        String lower = path.toLowerCase(Locale.ENGLISH);
        Object src;
        String name;
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://")
                || lower.startsWith("file:")) {
            try {
                URL url = new URL(path);
                src = url;
                // The extension is taken from the URL's path, so a query string does not become
                // part of the format.
                name = url.getPath();
            } catch (IOException e) {
                throw new ImageException("Invalid image URL " + path + ": " + e.getMessage());
            }
        } else {
            File f = new File(path);
            if (!f.isAbsolute()) {
                // A relative path is resolved against the page. Without a PageContext, as from the
                // canvas constructor, the resolution is Utils.getFileFullPath's.
                f = new File(Utils.getFileFullPath(path, pageContext));
            }
            src = f;
            name = f.getName();
        }
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        this.image = rgbOf(ImageReader.readImage(src, ext));
        this.source = src;
        // For a file, the resolved path is kept, which is what write falls back to when given no
        // destination.
        this.sourcePath = src instanceof File ? ((File) src).getPath() : path;
        this.format = ext;
    }

    private void readBytes(byte[] bytes) {
        this.image = rgbOf(ImageReader.readImage(bytes));
        this.source = bytes;
        this.sourcePath = null;
        this.format = formatOf(bytes);
    }

    /**
     * A CMYK picture (the JPEG reader of this Java gives CMYK JPEGs as such) turned into RGB, as
     * ConvertCMYKToRGB does where the reader refuses them; any other picture as it is.
     */
    private static BufferedImage rgbOf(BufferedImage read) {
        if (read.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_CMYK) {
            return read;
        }
        BufferedImage rgb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(read, 0, 0, null);
        g.dispose();
        return rgb;
    }

    /** The name of the first reader that takes the bytes, such as "png" or "JPEG". */
    private static String formatOf(byte[] bytes) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(iis);
            // The format names are lowercased, so they compare with the extensions from read. With
            // no reader, or on an I/O failure, the format stays null and getImageBytes falls back
            // to PNG.
            return readers.hasNext() ? readers.next().getFormatName().toLowerCase(Locale.ENGLISH) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public Struct info() {
        checkImage();
        Struct info = new Struct();
        info.put("width", Integer.valueOf(image.getWidth()));
        info.put("height", Integer.valueOf(image.getHeight()));
        info.put("source", sourcePath == null ? "" : sourcePath);
        ColorModel cm = image.getColorModel();
        Struct model = new Struct();
        model.put("colormodel_type", cm.getClass().getSimpleName());
        model.put("colorspace", colorSpaceName(cm.getColorSpace()));
        model.put("alpha_channel_support", Boolean.valueOf(cm.hasAlpha()));
        model.put("alpha_premultiplied", Boolean.valueOf(cm.isAlphaPremultiplied()));
        // Indexed by the Transparency constants OPAQUE (1), BITMASK (2) and TRANSLUCENT (3), so
        // slot 0 is not used.
        String[] transparency = { "", "OPAQUE", "BITMASK", "TRANSLUCENT" };
        model.put("transparency", transparency[cm.getTransparency()]);
        model.put("num_components", Integer.valueOf(cm.getNumComponents()));
        model.put("num_color_components", Integer.valueOf(cm.getNumColorComponents()));
        model.put("pixel_size", Integer.valueOf(cm.getPixelSize()));
        for (int i = 0; i < cm.getNumComponents(); i++) {
            model.put("bits_component_" + (i + 1), Integer.valueOf(cm.getComponentSize(i)));
        }
        info.put("colormodel", model);
        return info;
    }

    private static String colorSpaceName(ColorSpace cs) {
        switch (cs.getType()) {
        case ColorSpace.TYPE_RGB:
            return "Any of the family of RGB color spaces";
        case ColorSpace.TYPE_GRAY:
            return "Any of the family of GRAY color spaces";
        case ColorSpace.TYPE_CMYK:
            return "Any of the family of CMYK color spaces";
        default:
            return "Color space type " + cs.getType();
        }
    }

    public BufferedImage getCurrentImage() {
        checkImage();
        return image;
    }

    /** The picture encoded in format; null means the source's format, or PNG for a canvas. */
    public byte[] getImageBytes(String format) {
        checkImage();
        // A picture read from a file keeps its own format, so it is encoded back the way it came.
        String fmt = format != null ? format : this.format != null ? this.format : "png";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            encode(fmt, ios, -1f);
        } catch (IOException e) {
            throw new ImageException("Cannot encode the image as " + fmt + ": " + e.getMessage());
        }
        return bos.toByteArray();
    }

    /** Encodes the picture in fmt; quality (0 to 1) counts where the writer compresses, -1 leaves its default. */
    private void encode(String fmt, ImageOutputStream ios, float quality) throws IOException {
        Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName(fmt);
        if (!writers.hasNext()) {
            throw new ImageReader.UnsupportedImageFormatException(fmt);
        }
        javax.imageio.ImageWriter writer = writers.next();
        BufferedImage out = image;
        String f = fmt.toLowerCase(Locale.ENGLISH);
        if (image.getColorModel().hasAlpha() && (f.equals("jpg") || f.equals("jpeg") || f.equals("bmp") || f.equals("wbmp"))) {
            // these formats hold no alpha: the picture goes on an opaque canvas of the background
            out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(image, 0, 0, background, null);
            g.dispose();
        }
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            // A negative quality, as getImageBytes passes, keeps the writer's own compression.
            if (quality >= 0 && param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // Some writers have no compression type set by default, and setting a quality then
                // fails. The first type they offer is taken.
                if (param.getCompressionType() == null && param.getCompressionTypes() != null) {
                    param.setCompressionType(param.getCompressionTypes()[0]);
                }
                // Quality 0 is the smallest file and 1 the best picture; anything above 1 is held
                // at 1.
                param.setCompressionQuality(Math.min(1f, quality));
            }
            writer.setOutput(ios);
            writer.write(null, new IIOImage(out, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    /**
     * Writes the picture to destination (to its own source file where destination is null), in
     * the format of the destination's extension; an existing file is kept unless overwrite.
     */
    public void write(String destination, float quality, boolean overwrite, PageContext pageContext) {
        checkImage();
        if (destination == null) {
            if (!(source instanceof File)) {
                throw new ImageException("The image has no source file to write to; give a destination");
            }
            destination = ((File) source).getPath();
        }
        File file = new File(destination);
        if (file.exists() && !overwrite) {
            throw new ImageException("The file " + destination + " exists and overwrite is off");
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A name with no extension takes the source's format. A canvas has none, so it needs an
        // extension.
        String fmt = dot < 0 ? format : name.substring(dot + 1);
        if (fmt == null || fmt.length() == 0) {
            throw new ImageReader.NoImageFormatException();
        }
        if (quality < 0 || quality > 1) {
            throw new ImageException("The quality must be between 0 and 1: " + quality);
        }
        // The format is checked before the output stream is opened, so an unknown extension leaves
        // an existing file untouched.
        if (!ImageIO.getImageWritersByFormatName(fmt).hasNext()) {
            throw new ImageReader.UnsupportedImageFormatException(fmt);
        }
        try (OutputStream os = VFSFileFactory.getOutputStream(file);
                ImageOutputStream ios = ImageIO.createImageOutputStream(os)) {
            encode(fmt, ios, quality);
        } catch (IOException e) {
            throw new ImageException("Cannot write the image to " + destination + ": " + e.getMessage());
        }
    }

    /** Reads Base64 text, with or without a "data:image/...;base64," head. */
    public void readBase64(String data) {
        String text = data.trim();
        if (text.startsWith("data:")) {
            // Everything up to the first comma is dropped. With no comma, indexOf gives -1 and the
            // whole text is kept.
            text = text.substring(text.indexOf(',') + 1);
        }
        byte[] bytes;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped text decodes.
            bytes = Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new ImageException("The image data is not Base64: " + e.getMessage());
        }
        readBytes(bytes);
    }

    /** Writes the picture in format as Base64 text to destination, as a data URL where inHTMLFormat. */
    public void writeBase64(String destination, String format, boolean inHTMLFormat, boolean overwrite) {
        File file = new File(destination);
        if (file.exists() && !overwrite) {
            throw new ImageException("The file " + destination + " exists and overwrite is off");
        }
        String text = Base64.getEncoder().encodeToString(getImageBytes(format));
        if (inHTMLFormat) {
            // format names both the encoding and the media type of the data URL, so "png" gives
            // "data:image/png;base64,...".
            text = "data:image/" + format.toLowerCase(Locale.ENGLISH) + ";base64," + text;
        }
        try (OutputStream os = VFSFileFactory.getOutputStream(file)) {
            os.write(text.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new ImageException("Cannot write to " + destination + ": " + e.getMessage());
        }
    }

    public int getWidth() {
        checkImage();
        return image.getWidth();
    }

    public int getHeight() {
        checkImage();
        return image.getHeight();
    }

    // ---- drawing state

    /** Fills the rectangle with the background color. */
    public void clearRect(int x, int y, int width, int height) {
        Graphics2D g = graphics();
        g.clearRect(x, y, width, height);
        g.dispose();
    }

    /** Later drawing is percentage (0 to 100) transparent. */
    public void setDrawingTranparency(double percentage) {
        if (percentage < 0 || percentage > 100) {
            throw new ImageException("The transparency must be between 0 and 100: " + percentage);
        }
        // Transparency is the opposite of alpha: 25 percent draws with alpha 0.75, and 100 percent
        // draws nothing.
        composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1 - percentage / 100));
    }

    public void setColor(String color) {
        this.color = parseColor(color);
    }

    /** Later drawing alternates between the drawing color and this one (XOR paint mode). */
    public void setXorMode(String color) {
        this.xorColor = parseColor(color);
    }

    /** "on" or "off". */
    public void setAntiAliasing(String value) {
        String v = value == null ? "" : value.trim();
        if (v.equalsIgnoreCase("on")) {
            antiAliasing = true;
        } else if (v.equalsIgnoreCase("off")) {
            antiAliasing = false;
        } else {
            throw new ImageException("Anti-aliasing must be on or off: " + value);
        }
    }

    public void setBackground(String color) {
        this.background = parseColor(color);
    }

    /**
     * The stroke from the keys width, endcaps (butt, round, square), lineJoins (miter, round,
     * bevel), miterLimit, dashArray and dash_phase; null gives the plain one-pixel stroke.
     */
    public void setDrawingStroke(Struct attributes) {
        if (attributes == null) {
            stroke = new BasicStroke();
            return;
        }
        // The defaults are those of new BasicStroke(): width 1, square caps, miter joins, miter
        // limit 10 and no dashes.
        float width = attributes.containsKey("width") ? (float) Cast._double(attributes.get("width")) : 1f;
        int cap = BasicStroke.CAP_SQUARE;
        if (attributes.containsKey("endcaps")) {
            String c = Cast._String(attributes.get("endcaps")).toLowerCase(Locale.ENGLISH);
            cap = c.equals("butt") ? BasicStroke.CAP_BUTT : c.equals("round") ? BasicStroke.CAP_ROUND
                    : c.equals("square") ? BasicStroke.CAP_SQUARE : -1;
            if (cap < 0) {
                throw new ImageException("endcaps must be butt, round or square: " + c);
            }
        }
        int join = BasicStroke.JOIN_MITER;
        if (attributes.containsKey("lineJoins")) {
            String j = Cast._String(attributes.get("lineJoins")).toLowerCase(Locale.ENGLISH);
            join = j.equals("miter") ? BasicStroke.JOIN_MITER : j.equals("round") ? BasicStroke.JOIN_ROUND
                    : j.equals("bevel") ? BasicStroke.JOIN_BEVEL : -1;
            if (join < 0) {
                throw new ImageException("lineJoins must be miter, round or bevel: " + j);
            }
        }
        float miterLimit = attributes.containsKey("miterLimit") ? (float) Cast._double(attributes.get("miterLimit")) : 10f;
        float[] dash = null;
        if (attributes.containsKey("dashArray")) {
            List list = (List) attributes.get("dashArray");
            dash = new float[list.size()];
            for (int i = 0; i < dash.length; i++) {
                dash[i] = (float) Cast._double(list.get(i));
            }
        }
        float phase = attributes.containsKey("dash_phase") ? (float) Cast._double(attributes.get("dash_phase")) : 0f;
        // BasicStroke refuses a negative width, a miter limit below 1 and an all-zero or negative
        // dash list; such values surface as ImageException.
        try {
            stroke = new BasicStroke(width, cap, join, miterLimit, dash, phase);
        } catch (IllegalArgumentException e) {
            throw new ImageException("Invalid drawing stroke: " + e.getMessage());
        }
    }

    public void translateAxis(int x, int y) {
        axis.translate(x, y);
    }

    /** Rotates the drawing axis by angle degrees about the origin. */
    public void rotateAxis(double angle) {
        axis.rotate(Math.toRadians(angle));
    }

    public void rotateAxis(int x, int y, double angle) {
        axis.rotate(Math.toRadians(angle), x, y);
    }

    public void shearAxis(double shx, double shy) {
        axis.shear(shx, shy);
    }

    // ---- operations on the picture

    /** Shears the picture horizontally (the default) or vertically; the canvas widens to hold it. */
    public void shear(float shear, String direction, String interpolation) {
        checkImage();
        String dir = direction == null ? "horizontal" : direction.trim().toLowerCase(Locale.ENGLISH);
        AffineTransform at;
        if (dir.equals("horizontal")) {
            // A horizontal shear moves each row by shear times its y, so the canvas widens by
            // about shear × height.
            at = AffineTransform.getShearInstance(shear, 0);
        } else if (dir.equals("vertical")) {
            at = AffineTransform.getShearInstance(0, shear);
        } else {
            throw new ImageException("The shear direction must be horizontal or vertical: " + direction);
        }
        transform(at, interpolation);
    }

    /** A new image of the rectangle's pixels. */
    public Image copyArea(int x, int y, int width, int height) {
        checkArea(x, y, width, height);
        // getSubimage shares pixels with the picture, so without the copy later drawing on either
        // image would show in the other.
        Image copy = new Image(copyOf(image.getSubimage(x, y, width, height)));
        copy.format = format;
        return copy;
    }

    /** A new image of the rectangle's pixels, which are also painted at (destX, destY) in this image. */
    public Image copyArea(int x, int y, int width, int height, int destX, int destY) {
        // The copy is taken before painting, so overlapping source and destination areas paint the
        // original pixels.
        Image copy = copyArea(x, y, width, height);
        Graphics2D g = image.createGraphics();
        g.drawImage(copy.image, destX, destY, null);
        g.dispose();
        return copy;
    }

    /** Draws image over this one at the origin with the compositing rule (SRC_OVER...) and alpha (0 to 1). */
    public void overlay(Image image, String rule, String alpha) {
        checkImage();
        image.checkImage();
        int r = compositeRule(rule);
        float a;
        try {
            a = Float.parseFloat(alpha.trim());
        } catch (NumberFormatException e) {
            throw new ImageException("The overlay alpha must be a number between 0 and 1: " + alpha);
        }
        if (a < 0 || a > 1) {
            throw new ImageException("The overlay alpha must be between 0 and 1: " + alpha);
        }
        Graphics2D g = this.image.createGraphics();
        g.setComposite(AlphaComposite.getInstance(r, a));
        g.drawImage(image.image, 0, 0, null);
        g.dispose();
    }

    private static int compositeRule(String rule) {
        String[] names = { "CLEAR", "SRC", "DST", "SRC_OVER", "DST_OVER", "SRC_IN", "DST_IN", "SRC_OUT", "DST_OUT",
                "SRC_ATOP", "DST_ATOP", "XOR" };
        int[] rules = { AlphaComposite.CLEAR, AlphaComposite.SRC, AlphaComposite.DST, AlphaComposite.SRC_OVER,
                AlphaComposite.DST_OVER, AlphaComposite.SRC_IN, AlphaComposite.DST_IN, AlphaComposite.SRC_OUT,
                AlphaComposite.DST_OUT, AlphaComposite.SRC_ATOP, AlphaComposite.DST_ATOP, AlphaComposite.XOR };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(rule == null ? "" : rule.trim())) {
                return rules[i];
            }
        }
        throw new ImageException("Unknown overlay rule " + rule);
    }

    public void crop(int x, int y, int width, int height) {
        checkArea(x, y, width, height);
        // The copy drops the link to the larger picture's pixels, which getSubimage would keep.
        image = copyOf(image.getSubimage(x, y, width, height));
    }

    /** A new image, with alpha, in which the pixels of the given colors are transparent. */
    public Image makeColorTransparent(List colors) {
        checkImage();
        int[] rgb = new int[colors.size()];
        for (int i = 0; i < rgb.length; i++) {
            // Only the 24 color bits are compared, so a listed color matches its pixels whatever
            // their alpha.
            rgb[i] = parseColor(String.valueOf(colors.get(i))).getRGB() & 0xFFFFFF;
        }
        BufferedImage out = toARGB(image);
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                int p = out.getRGB(x, y);
                for (int c : rgb) {
                    if ((p & 0xFFFFFF) == c) {
                        // Keeping the color bits but clearing the top byte makes the pixel fully
                        // transparent. The break stops at the first matching color.
                        out.setRGB(x, y, p & 0xFFFFFF);
                        break;
                    }
                }
            }
        }
        return derived(out);
    }

    /** A new image, with alpha, made percentage (0 to 100) more transparent. */
    public Image makeTranslucent(double percentage) {
        checkImage();
        if (percentage < 0 || percentage > 100) {
            throw new ImageException("The translucence must be between 0 and 100: " + percentage);
        }
        BufferedImage out = toARGB(image);
        double keep = 1 - percentage / 100;
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                int p = out.getRGB(x, y);
                // The unsigned shift gives the alpha as 0 to 255. At 30 percent, 255 becomes
                // round(255 × 0.7) = 179, and a pixel that is already transparent stays at 0.
                int a = (int) Math.round((p >>> 24) * keep);
                out.setRGB(x, y, (a << 24) | (p & 0xFFFFFF));
            }
        }
        return derived(out);
    }

    /** The negative: each color component becomes its complement; alpha stays. */
    public void invert() {
        checkImage();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // XOR with 0x00FFFFFF complements red, green and blue (200 becomes 55) and leaves
                // the alpha byte alone.
                image.setRGB(x, y, image.getRGB(x, y) ^ 0x00FFFFFF);
            }
        }
    }

    public void paste(Image image, int x, int y) {
        checkImage();
        image.checkImage();
        Graphics2D g = this.image.createGraphics();
        g.drawImage(image.image, x, y, null);
        g.dispose();
    }

    /**
     * Draws str with its baseline at (x, y) in the drawing color, with the attributes font, size
     * (default 10), style (plain, bold, italic, bolditalic), underline and strikethrough. Gives
     * back the text's width, height, ascent and descent in pixels.
     */
    public Struct drawString(String str, int x, int y, Struct attributes) {
        checkImage();
        String family = Font.DIALOG;
        int size = 10;
        int style = Font.PLAIN;
        boolean underline = false, strike = false;
        if (attributes != null) {
            if (attributes.containsKey("font")) {
                family = Cast._String(attributes.get("font"));
            }
            if (attributes.containsKey("size")) {
                size = (int) Math.round(Cast._double(attributes.get("size")));
            }
            if (attributes.containsKey("style")) {
                String s = Cast._String(attributes.get("style")).trim().toLowerCase(Locale.ENGLISH);
                style = s.equals("plain") ? Font.PLAIN : s.equals("bold") ? Font.BOLD : s.equals("italic") ? Font.ITALIC
                        : s.equals("bolditalic") ? Font.BOLD | Font.ITALIC : -1;
                if (style < 0) {
                    throw new ImageException("The text style must be plain, bold, italic or bolditalic: " + s);
                }
            }
            if (attributes.containsKey("underline")) {
                underline = Cast._boolean(attributes.get("underline"));
            }
            if (attributes.containsKey("strikethrough")) {
                strike = Cast._boolean(attributes.get("strikethrough"));
            }
        }
        Font font = new Font(family, style, size);
        Graphics2D g = graphics();
        g.setFont(font);
        Struct result = new Struct();
        // An AttributedString of no characters cannot take attributes, so empty text is measured
        // but not drawn.
        if (str.length() > 0) {
            AttributedString as = new AttributedString(str);
            as.addAttribute(TextAttribute.FONT, font);
            if (underline) {
                as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            }
            if (strike) {
                as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
            }
            g.drawString(as.getIterator(), x, y);
        }
        // The metrics are of the whole string in the chosen font; underline and strikethrough do
        // not change them.
        FontMetrics fm = g.getFontMetrics();
        result.put("width", Integer.valueOf(fm.stringWidth(str)));
        result.put("height", Integer.valueOf(fm.getHeight()));
        result.put("ascent", Integer.valueOf(fm.getAscent()));
        result.put("descent", Integer.valueOf(fm.getDescent()));
        g.dispose();
        return result;
    }

    // ---- metadata, read from the source (an image made here has none)

    private Metadata metadata() {
        // Metadata comes from re-reading the source, not the picture, so edits made here never
        // show in it. An image made from a BufferedImage or a blank canvas gives empty results.
        if (source == null) {
            return null;
        }
        // The source is a byte[], a File or a URL, as set by readBytes and read; the stream is
        // closed after reading.
        try (InputStream in = source instanceof byte[] ? new ByteArrayInputStream((byte[]) source)
                : source instanceof File ? VFSFileFactory.getInputStream((File) source) : ((URL) source).openStream()) {
            return ImageMetadataReader.readMetadata(in);
        } catch (Exception e) {
            throw new ImageException("Cannot read the metadata of " + (sourcePath == null ? "the image" : sourcePath)
                    + ": " + e.getMessage());
        }
    }

    /** Tag name to description, over the directories that pass the filter (null takes all). */
    private Struct tags(Class[] kinds) {
        Struct result = new Struct();
        Metadata md = metadata();
        if (md == null) {
            return result;
        }
        for (Directory dir : md.getDirectories()) {
            boolean take = kinds == null;
            // A null filter takes every directory; otherwise a directory is taken when it is an
            // instance of any listed class.
            for (int i = 0; !take && i < kinds.length; i++) {
                take = kinds[i].isInstance(dir);
            }
            if (take) {
                for (Tag tag : dir.getTags()) {
                    // the first directory holding a name wins (the main image's before the thumbnail's)
                    if (!result.containsKey(tag.getTagName()) && tag.getDescription() != null) {
                        result.put(tag.getTagName(), tag.getDescription());
                    }
                }
            }
        }
        return result;
    }

    public Struct getExifMetadata(PageContext pageContext) {
        checkImage();
        return tags(new Class[] { ExifDirectoryBase.class, GpsDirectory.class });
    }

    /** All metadata of the source: file, JPEG, PNG, JFIF, EXIF, IPTC, XMP... tags. */
    public Struct getImageMetadata(PageContext pageContext) {
        checkImage();
        return tags(null);
    }

    public Struct getIptcMetadata(PageContext pageContext) {
        checkImage();
        return tags(new Class[] { IptcDirectory.class });
    }

    /** The EXIF tag's value, by its name in any case (such as "Make" or "Date/Time Original"). */
    public String getExifTag(String tagname, PageContext pageContext) {
        return tag(getExifMetadata(pageContext), "EXIF", tagname);
    }

    public String getIptcTag(String tagname, PageContext pageContext) {
        return tag(getIptcMetadata(pageContext), "IPTC", tagname);
    }

    private String tag(Struct tags, String kind, String tagname) {
        Object value = tags.get(tagname);
        // A tag the source lacks is an error, not an empty string.
        if (value == null) {
            throw new ImageException("The image has no " + kind + " tag " + tagname);
        }
        return (String) value;
    }

    // ---- shapes, in the drawing state

    public void drawRect(int x, int y, int width, int height, boolean filled) {
        Graphics2D g = graphics();
        if (filled) {
            g.fillRect(x, y, width, height);
        } else {
            g.drawRect(x, y, width, height);
        }
        g.dispose();
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled) {
        Graphics2D g = graphics();
        if (filled) {
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        } else {
            g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        g.dispose();
    }

    /** A beveled rectangle: raised lights the top and left edges, sunken the bottom and right. */
    public void draw3DRect(int x, int y, int width, int height, boolean raised, boolean filled) {
        Graphics2D g = graphics();
        if (filled) {
            g.fill3DRect(x, y, width, height, raised);
        } else {
            g.draw3DRect(x, y, width, height, raised);
        }
        g.dispose();
    }

    public void drawOval(int x, int y, int width, int height, boolean filled) {
        Graphics2D g = graphics();
        if (filled) {
            g.fillOval(x, y, width, height);
        } else {
            g.drawOval(x, y, width, height);
        }
        g.dispose();
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean filled) {
        Graphics2D g = graphics();
        if (filled) {
            g.fillArc(x, y, width, height, startAngle, arcAngle);
        } else {
            g.drawArc(x, y, width, height, startAngle, arcAngle);
        }
        g.dispose();
    }

    public void drawPoint(int x, int y) {
        // A point is a line of zero length, drawn with the current stroke.
        drawLine(x, y, x, y);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        Graphics2D g = graphics();
        g.drawLine(x1, y1, x2, y2);
        g.dispose();
    }

    /** A line through the points, closed into a polygon (and filled where isFilled) where isPolygon. */
    public void drawLines(int[] xcoords, int[] ycoords, boolean isPolygon, boolean isFilled) {
        Graphics2D g = graphics();
        if (isPolygon && isFilled) {
            // The number of points is taken from xcoords, so ycoords must be at least as long.
            g.fillPolygon(xcoords, ycoords, xcoords.length);
        } else if (isPolygon) {
            g.drawPolygon(xcoords, ycoords, xcoords.length);
        } else {
            g.drawPolyline(xcoords, ycoords, xcoords.length);
        }
        g.dispose();
    }

    public void drawQuadraticCurve(double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {
        Graphics2D g = graphics();
        g.draw(new QuadCurve2D.Double(x1, y1, ctrlx, ctrly, x2, y2));
        g.dispose();
    }

    public void drawCubicCurve(double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2) {
        Graphics2D g = graphics();
        g.draw(new CubicCurve2D.Double(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2));
        g.dispose();
    }

    /**
     * A border of thickness pixels around the picture: "constant" in color (black by default),
     * "zero" of zero pixels, "copy" repeating the edge, "reflect" mirroring it, "wrap" tiling.
     */
    public void addBorder(int thickness, String type, String color) {
        checkImage();
        if (thickness < 0) {
            throw new ImageException("The border thickness must not be negative: " + thickness);
        }
        image = bordered(image, thickness, type == null ? "constant" : type, color);
    }

    private BufferedImage bordered(BufferedImage src, int t, String type, String color) {
        // standard() turns palette and custom pictures into INT types, so blank() below gives a
        // picture of the same layout and pixels copy as raw data elements.
        src = standard(src);
        int w = src.getWidth(), h = src.getHeight();
        String kind = type.trim().toLowerCase(Locale.ENGLISH);
        BufferedImage out = blank(src, w + 2 * t, h + 2 * t);
        if (kind.equals("constant") || kind.equals("zero")) {
            Graphics2D g = out.createGraphics();
            // "zero" skips the fill and keeps blank()'s zeroed pixels: black, or transparent where
            // the picture has alpha.
            if (kind.equals("constant")) {
                g.setColor(color == null || color.trim().length() == 0 ? Color.BLACK : parseColor(color));
                g.fillRect(0, 0, out.getWidth(), out.getHeight());
            }
            g.drawImage(src, t, t, null);
            g.dispose();
            return out;
        }
        if (!kind.equals("copy") && !kind.equals("reflect") && !kind.equals("wrap")) {
            throw new ImageException("The border type must be constant, zero, copy, reflect or wrap: " + type);
        }
        WritableRaster from = src.getRaster(), to = out.getRaster();
        // px is reused by getDataElements on every call, so the loop does not allocate an array
        // per pixel.
        Object px = null;
        for (int y = 0; y < h + 2 * t; y++) {
            for (int x = 0; x < w + 2 * t; x++) {
                px = from.getDataElements(edge(x - t, w, kind), edge(y - t, h, kind), px);
                to.setDataElements(x, y, px);
            }
        }
        return out;
    }

    /**
     * Maps a coordinate i outside 0..n-1 back into the picture. Inside the range it is returned as
     * it is.
     */
    private static int edge(int i, int n, String kind) {
        if (i >= 0 && i < n) {
            return i;
        }
        // Clamps to the nearest edge: with n = 4, i = -3 gives 0 and i = 6 gives 3.
        if (kind.equals("copy")) {
            return i < 0 ? 0 : n - 1;
        }
        // The double modulo keeps negative i in range: with n = 4, i = -1 gives 3 and i = 5 gives
        // 1.
        if (kind.equals("wrap")) {
            return ((i % n) + n) % n;
        }
        // Reflect mirrors with a period of 2n and repeats the edge pixel. With n = 4, i = -1 gives
        // 0, i = -2 gives 1, and i = 4 gives 3.
        int period = 2 * n;
        int m = ((i % period) + period) % period;
        return m < n ? m : period - 1 - m;
    }

    public void grayscale() {
        checkImage();
        BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        // The conversion goes into the destination's color space, so the picture becomes
        // single-band 8-bit gray and loses any alpha.
        new ColorConvertOp(null).filter(image, gray);
        image = gray;
    }

    /**
     * Rotates the picture by angle degrees (clockwise on screen) about (x, y); the canvas takes
     * the size of the turned picture, so a quarter turn swaps width and height.
     */
    public void rotate(float x, float y, float angle, String interpolation) {
        checkImage();
        transform(AffineTransform.getRotateInstance(Math.toRadians(angle), x, y), interpolation);
    }

    /** Moves the picture by the offsets on a canvas of the same size. */
    public void translate(int xTrans, int yTrans, String interpolation) {
        checkImage();
        // Pixels moved past the edge are lost, and the uncovered strip stays blank.
        BufferedImage out = blank(image, image.getWidth(), image.getHeight());
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint(interpolation));
        g.drawImage(image, xTrans, yTrans, null);
        g.dispose();
        image = out;
    }

    /** Scales the picture, keeping its proportions, to fit the given width and/or height. */
    public void scaleToFit(String fitWidth, String fitHeight, String interpolation) {
        scaleToFit(fitWidth, fitHeight, interpolation, 1.0);
    }

    public void scaleToFit(String fitWidth, String fitHeight, String interpolation, double blurFactor) {
        checkImage();
        boolean noWidth = fitWidth == null || fitWidth.trim().length() == 0;
        boolean noHeight = fitHeight == null || fitHeight.trim().length() == 0;
        if (noWidth && noHeight) {
            throw new ImageException("ImageScaleToFit needs a width or a height");
        }
        // Starting at the largest double lets the height alone decide when no width is given. With
        // both, the smaller ratio wins: 800x600 fitted to 400 and 400 takes min(0.5, 0.667) and
        // becomes 400x300.
        double scale = Double.MAX_VALUE;
        if (!noWidth) {
            scale = size(fitWidth, image.getWidth()) / (double) image.getWidth();
        }
        if (!noHeight) {
            scale = Math.min(scale, size(fitHeight, image.getHeight()) / (double) image.getHeight());
        }
        // Rounding a very thin picture can reach 0, so each side is at least 1 pixel.
        scaleTo(Math.max(1, (int) Math.round(image.getWidth() * scale)),
                Math.max(1, (int) Math.round(image.getHeight() * scale)), interpolation, blurFactor);
    }

    /**
     * Resizes to width and height, each in pixels or as a percentage ("50%"); a blank one keeps
     * the proportions.
     */
    public void resize(String width, String height, String interpolation) {
        resize(width, height, interpolation, 1.0);
    }

    /** blurFactor (0 to 10): above 1 blurs the result by that radius, below 1 sharpens it. */
    public void resize(String width, String height, String interpolation, double blurFactor) {
        checkImage();
        boolean noWidth = width == null || width.trim().length() == 0;
        boolean noHeight = height == null || height.trim().length() == 0;
        if (noWidth && noHeight) {
            throw new ImageException("ImageResize needs a width or a height");
        }
        int w = image.getWidth(), h = image.getHeight();
        int nw = noWidth ? 0 : size(width, w);
        int nh = noHeight ? 0 : size(height, h);
        if (noWidth) {
            // The blank side follows the given one's ratio: 800x600 resized to width 200 gets
            // height round(600 × 200 / 800) = 150.
            nw = Math.max(1, (int) Math.round(w * (double) nh / h));
        }
        if (noHeight) {
            nh = Math.max(1, (int) Math.round(h * (double) nw / w));
        }
        scaleTo(nw, nh, interpolation, blurFactor);
    }

    /** A size in pixels, or a percentage of whole; must come out positive. */
    private static int size(String value, int whole) {
        String v = value.trim();
        double d;
        try {
            // "50%" of 800 is 400. Plain numbers may have fractions and are rounded.
            d = v.endsWith("%") ? whole * Double.parseDouble(v.substring(0, v.length() - 1).trim()) / 100
                    : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new ImageException("Invalid image size " + value);
        }
        // A size rounding to 0, such as "0.4" or "0%", is refused like a negative one.
        int n = (int) Math.round(d);
        if (n <= 0) {
            throw new ImageException("An image size must be positive: " + value);
        }
        return n;
    }

    private void scaleTo(int nw, int nh, String interpolation, double blurFactor) {
        if (blurFactor < 0 || blurFactor > 10) {
            throw new ImageException("The blur factor must be between 0 and 10: " + blurFactor);
        }
        Object hint = interpolationHint(interpolation);
        BufferedImage current = image;
        int w = current.getWidth(), h = current.getHeight();
        if (HIGHESTQUALITY.equalsIgnoreCase(interpolation == null ? "" : interpolation.trim())) {
            // large reductions go by halves, so that every source pixel counts
            while (w / 2 >= nw && h / 2 >= nh && w / 2 > 0 && h / 2 > 0) {
                w /= 2;
                h /= 2;
                current = scaled(current, w, h, hint);
            }
        }
        // After the halving, 4000x3000 scaled to 500x375 has passed 2000x1500, 1000x750 and
        // 500x375, so this last draw is at the same size.
        image = scaled(current, nw, nh, hint);
        // A blurFactor of exactly 1 leaves the result as scaled. Above 1 it is rounded to a blur
        // radius (1.4 gives 1, 10 gives 10). Below 1, 1 - blurFactor gives a sharpen gain from 0
        // to 1.
        if (blurFactor > 1) {
            blur((int) Math.round(blurFactor));
        } else if (blurFactor < 1) {
            sharpen((float) (1 - blurFactor));
        }
    }

    private BufferedImage scaled(BufferedImage src, int w, int h, Object hint) {
        BufferedImage out = blank(src, w, h);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /**
     * "vertical" (top to bottom), "horizontal" (left to right), "diagonal" and "antidiagonal"
     * (over those diagonals), or "90", "180", "270" (clockwise turns).
     */
    public void flip(String transpose) {
        checkImage();
        String t = transpose == null ? "" : transpose.trim().toLowerCase(Locale.ENGLISH);
        image = standard(image);
        int w = image.getWidth(), h = image.getHeight();
        boolean swap = t.equals("diagonal") || t.equals("antidiagonal") || t.equals("90") || t.equals("270");
        if (!swap && !t.equals("vertical") && !t.equals("horizontal") && !t.equals("180")) {
            throw new ImageException("Invalid transpose " + transpose
                    + ": it must be vertical, horizontal, diagonal, antidiagonal, 90, 180 or 270");
        }
        // Diagonals and quarter turns swap width and height.
        BufferedImage out = blank(image, swap ? h : w, swap ? w : h);
        WritableRaster from = image.getRaster(), to = out.getRaster();
        Object px = null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px = from.getDataElements(x, y, px);
                int dx, dy;
                if (t.equals("vertical")) {
                    dx = x; dy = h - 1 - y;
                } else if (t.equals("horizontal")) {
                    dx = w - 1 - x; dy = y;
                } else if (t.equals("180")) {
                    dx = w - 1 - x; dy = h - 1 - y;
                } else if (t.equals("diagonal")) {
                    dx = y; dy = x;
                } else if (t.equals("antidiagonal")) {
                    dx = h - 1 - y; dy = w - 1 - x;
                } else if (t.equals("90")) {
                    // Clockwise quarter turn: with w = 3 and h = 2, the top-left pixel (0,0) goes
                    // to (1,0), the top-right of the 2x3 result.
                    dx = h - 1 - y; dy = x;
                } else {
                    // "270" is a counter-clockwise quarter turn: (0,0) goes to (0, w - 1), the
                    // bottom-left.
                    dx = y; dy = w - 1 - x;
                }
                to.setDataElements(dx, dy, px);
            }
        }
        image = out;
    }

    /** A box blur of the given radius (1 to 10), the edges repeated beyond the picture. */
    public void blur(int blurRadius) {
        checkImage();
        if (blurRadius < 1 || blurRadius > 10) {
            throw new ImageException("The blur radius must be between 1 and 10: " + blurRadius);
        }
        // With radius r the kernel is 2r + 1 pixels wide, so radius 1 averages 3 pixels and radius
        // 10 averages 21.
        int n = 2 * blurRadius + 1;
        float[] k = new float[n];
        java.util.Arrays.fill(k, 1f / n);
        // ConvolveOp by default writes zero to the pixels its kernel cannot cover at the edges.
        // The picture is padded by the radius with repeated edge pixels first, so those zeroed
        // pixels fall only in the padding that is cut away below.
        BufferedImage padded = bordered(image, blurRadius, "copy", null);
        // The box blur runs as two one-dimensional passes, a row then a column, which together
        // equal an n-by-n box. With radius 3 each pass has 7 taps of 1/7.
        padded = new ConvolveOp(new Kernel(n, 1, k)).filter(padded, null);
        padded = new ConvolveOp(new Kernel(1, n, k)).filter(padded, null);
        // getSubimage shares its pixels with padded, so the crop is copied into a picture of its
        // own. The window starts at (blurRadius, blurRadius), past the added border, and keeps the
        // original size.
        image = copyOf(padded.getSubimage(blurRadius, blurRadius, image.getWidth(), image.getHeight()));
    }

    /** Sharpens by gain (-1 to 2); a negative gain softens. */
    public void sharpen(float gain) {
        checkImage();
        if (gain < -1 || gain > 2) {
            throw new ImageException("The sharpen gain must be between -1 and 2: " + gain);
        }
        // The weights add up to 1 (1 + 4g - 4g), so flat areas keep their brightness. Gain 0.5
        // gives a centre of 3 and four neighbours of -0.5; a negative gain turns the neighbours
        // positive and softens instead.
        float[] k = { 0, -gain, 0, -gain, 1 + 4 * gain, -gain, 0, -gain, 0 };
        // As in blur, a one-pixel border of repeated edges takes the zeroed edge of ConvolveOp,
        // and the crop below removes it.
        BufferedImage padded = bordered(image, 1, "copy", null);
        padded = new ConvolveOp(new Kernel(3, 3, k)).filter(padded, null);
        image = copyOf(padded.getSubimage(1, 1, image.getWidth(), image.getHeight()));
    }

    // ---- helpers

    private void checkImage() {
        if (image == null) {
            throw new ImageException("The image is empty: read or create a picture first");
        }
    }

    private void checkArea(int x, int y, int width, int height) {
        checkImage();
        // The rectangle must lie wholly inside the picture and have a positive size; an area on
        // the last column still passes.
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x + width > image.getWidth() || y + height > image.getHeight()) {
            throw new ImageException("The area " + x + "," + y + " " + width + "x" + height + " is not inside the "
                    + image.getWidth() + "x" + image.getHeight() + " image");
        }
    }

    /** A Graphics2D on the picture carrying the drawing state. */
    private Graphics2D graphics() {
        checkImage();
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.setBackground(background);
        g.setStroke(stroke);
        g.setComposite(composite);
        Object aa = antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                antiAliasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // XOR mode replaces the composite's painting, so drawing over a pixel twice restores it.
        if (xorColor != null) {
            g.setXORMode(xorColor);
        }
        // The axis is applied to the fresh Graphics2D, so shapes are given in the turned or moved
        // axis while the picture stays put. Every caller disposes the Graphics2D it gets.
        g.transform(axis);
        return g;
    }

    /** Applies at to the picture on a canvas fitted to the result. */
    private void transform(AffineTransform at, String interpolation) {
        // The bounds of the turned rectangle can start at negative coordinates. Shifting by their
        // corner puts the whole result on the canvas: a quarter turn of 200x100 about the origin
        // spans x -100 to 0 and lands on a 100x200 canvas.
        Rectangle2D b = at.createTransformedShape(new Rectangle(0, 0, image.getWidth(), image.getHeight())).getBounds2D();
        AffineTransform t = AffineTransform.getTranslateInstance(-b.getX(), -b.getY());
        t.concatenate(at);
        // Rounding can reach 0 for a picture sheared or turned to a sliver, and a BufferedImage
        // must be at least 1x1.
        int w = Math.max(1, (int) Math.round(b.getWidth()));
        int h = Math.max(1, (int) Math.round(b.getHeight()));
        BufferedImage out = blank(image, w, h);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint(interpolation));
        g.drawImage(image, t, null);
        g.dispose();
        image = out;
    }

    /**
     * The Java 2D interpolation for a name: nearest neighbour for "nearest", "highestPerformance"
     * and "highPerformance"; bilinear for "bilinear", "mediumQuality", "mediumPerformance" and
     * none given; bicubic for "bicubic", "highQuality" and "highestQuality".
     */
    private static Object interpolationHint(String interpolation) {
        // No interpolation given means bilinear; an unknown name is an error, not a fallback.
        if (interpolation == null) {
            return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        }
        String i = interpolation.trim().toLowerCase(Locale.ENGLISH);
        if (i.equals("nearest") || i.equals("highestperformance") || i.equals("highperformance")) {
            return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        }
        if (i.equals("bilinear") || i.equals("mediumquality") || i.equals("mediumperformance")) {
            return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        }
        if (i.equals("bicubic") || i.equals("highquality") || i.equals("highestquality")) {
            return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
        }
        throw new ImageException("Unknown interpolation " + interpolation);
    }

    /** An empty picture of the given size like src (with alpha where src has a palette). */
    private static BufferedImage blank(BufferedImage src, int w, int h) {
        ColorModel cm = src.getColorModel();
        // A palette picture is drawn into an INT type instead, so blended and interpolated pixels
        // are not forced back to the palette's colors. Custom types get the same treatment.
        if (cm instanceof IndexColorModel || src.getType() == BufferedImage.TYPE_CUSTOM) {
            return new BufferedImage(w, h, cm.hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        }
        // Otherwise the result keeps src's color model and premultiplication, with zeroed pixels.
        return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), cm.isAlphaPremultiplied(), null);
    }

    private static BufferedImage copyOf(BufferedImage src) {
        ColorModel cm = src.getColorModel();
        WritableRaster raster = cm.createCompatibleWritableRaster(src.getWidth(), src.getHeight());
        // copyData fills the new raster from src, so the result shares no pixels with src, even
        // where src is a subimage.
        src.copyData(raster);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    private static BufferedImage toARGB(BufferedImage src) {
        // Drawing converts any type, palettes included, into INT_ARGB and keeps the transparency
        // src has.
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * src itself, or for palette and custom types its copy as INT_ARGB or INT_RGB, so that its
     * pixels copy one by one into blank(...) and ConvolveOp takes it.
     */
    private static BufferedImage standard(BufferedImage src) {
        if (src.getColorModel() instanceof IndexColorModel || src.getType() == BufferedImage.TYPE_CUSTOM) {
            BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
                    src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            return out;
        }
        return src;
    }

    /** A new Image of out, with this one's source and drawing state. */
    private Image derived(BufferedImage out) {
        // The picture is not copied here because it is replaced by out straight away.
        Image result = new Image(this, false);
        result.image = out;
        return result;
    }

    private static final String[][] NAMED_COLORS = { { "black", "000000" }, { "white", "FFFFFF" }, { "red", "FF0000" },
            { "green", "008000" }, { "lime", "00FF00" }, { "blue", "0000FF" }, { "yellow", "FFFF00" }, { "cyan", "00FFFF" },
            { "aqua", "00FFFF" }, { "magenta", "FF00FF" }, { "fuchsia", "FF00FF" }, { "gray", "808080" },
            { "grey", "808080" }, { "lightgray", "D3D3D3" }, { "darkgray", "A9A9A9" }, { "silver", "C0C0C0" },
            { "maroon", "800000" }, { "olive", "808000" }, { "navy", "000080" }, { "purple", "800080" },
            { "teal", "008080" }, { "orange", "FFA500" }, { "pink", "FFC0CB" } };

    /**
     * A color from a name (red, blue...), a hexadecimal triple with or without "#" ("#FF0000",
     * "F00"), or a list of red, green and blue from 0 to 255 ("255,0,0").
     */
    static Color parseColor(String color) {
        if (color == null) {
            throw new ImageException("No color given");
        }
        String c = color.trim();
        // Names are looked up first, so a name made only of hex letters still means its named
        // color.
        for (String[] named : NAMED_COLORS) {
            if (named[0].equalsIgnoreCase(c)) {
                return new Color(Integer.parseInt(named[1], 16));
            }
        }
        try {
            // Exactly three comma parts are needed. A value outside 0 to 255 makes Color throw
            // IllegalArgumentException, which is caught as an invalid color.
            if (c.indexOf(',') >= 0) {
                String[] parts = c.split(",");
                if (parts.length == 3) {
                    return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                            Integer.parseInt(parts[2].trim()));
                }
            } else {
                String hex = c.startsWith("#") ? c.substring(1) : c;
                if (hex.length() == 3) {
                    // Three hex digits double each one: "F00" becomes "FF0000".
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                if (hex.length() == 6) {
                    return new Color(Integer.parseInt(hex, 16));
                }
            }
        } catch (IllegalArgumentException e) {
            // falls through to the error below
        }
        // Every parsed color is opaque; none of the forms carries an alpha.
        throw new ImageException("Invalid color " + color);
    }
}
