package coldfusion.runtime;
import coldfusion.image.Image;
import coldfusion.image.ImageHelper;
import coldfusion.monitor.event.RequestMonitorEventProcessor;

/**
 * Each image built-in here is a thin wrapper: it reports a start event to
 * RequestMonitorEventProcessor, delegates to Image or ImageHelper, then reports an end event under
 * the same name. There is no try/finally, so if the delegated call throws, the end event is never
 * sent for that call.
 */
public abstract class CFPage extends CfJspPage {

    /**
     * Shears the drawing axis rather than the pixels. The shear factors pass through as doubles,
     * unlike ImageShear, which narrows to float.
     */
    public final void ImageShearDrawingAxis(Image img, double shx, double shy) {

        // The event name in onFunctionStart must match the one in onFunctionEnd, so that a monitor
        // can pair the two events.
        RequestMonitorEventProcessor.onFunctionStart("ImageShearDrawingAxis");
        img.shearAxis(shx, shy);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShearDrawingAxis");
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Image Operational Functions
    //
    ///////////////////////////////////////////////////////////////////////////////////
    public final void ImageShear(Image img, double shear) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        // Narrowing to float drops precision beyond about seven significant digits. Passing null
        // for direction and interpolation leaves their choice to Image.shear.
        img.shear((float) shear, null, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final void ImageShear(Image img, double shear, String direction) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        img.shear((float) shear, direction, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final void ImageShear(Image img, double shear, String direction, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        img.shear((float) shear, direction, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final Image ImageCopy(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
        // The result is a separate Image returned to the caller, not the one passed in.
        Image newImage = img.copyArea(x, y, width, height);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
        return newImage;
    }

    public final Image ImageCopy(Image img, int x, int y, int width, int height, int destX, int destY) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
        // Same as the five-argument form, but also passes destX and destY through to copyArea.
        Image newImage = img.copyArea(x, y, width, height, destX, destY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
        return newImage;
    }

    public final Image ImageRead(String path) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRead");
        // pageContext is handed to the Image constructor together with the path, so the read
        // happens in the context of the current request.
        Image img = new Image(path, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRead");
        return img;
    }

    public final void ImageOverlay(Image img1, Image img2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
        // With no rule or alpha given, this uses "SRC_OVER" at alpha "1.0f". Alpha is passed as a
        // String because overlay takes it in that form.
        img1.overlay(img2, "SRC_OVER", "1.0f");
        RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");
    }

    public final void ImageOverlay(Image img1, Image img2, String rule) {
        RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
        // Only the rule is caller-supplied here; alpha stays at "1.0f".
        img1.overlay(img2, rule, "1.0f");
        RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");
    }

    public final void ImageOverlay(Image img1, Image img2, String rule, String alpha) {
        RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
        img1.overlay(img2, rule, alpha);
        RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");
    }

    public final void ImageCrop(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCrop");
        img.crop(x, y, width, height);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCrop");
    }

    public final void ImageSetBackgroundColor(Image img, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetBackgroundColor");
        img.setBackground(color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetBackgroundColor");
    }

    public final Image ImageMakeColorTransparent(Image img, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageMakeColorTransparent");
        // The color argument is a list string. ListToArray splits it, so several colors can be
        // made transparent in one call.
        Image newImage = img.makeColorTransparent(ListToArray(color));
        RequestMonitorEventProcessor.onFunctionEnd("ImageMakeColorTransparent");
        return newImage;
    }

    public final Image ImageMakeTranslucent(Image img, double percentage) {
        // The event name differs in case from the method name ("TransLucent"). Keep both calls
        // using the same string.
        RequestMonitorEventProcessor.onFunctionStart("ImageMakeTransLucent");
        Image newImage = img.makeTranslucent(percentage);
        RequestMonitorEventProcessor.onFunctionEnd("ImageMakeTransLucent");
        return newImage;
    }

    public final void ImageNegative(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageNegative");
        img.invert();
        RequestMonitorEventProcessor.onFunctionEnd("ImageNegative");
    }

    public final void ImagePaste(Image img1, Image img2, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImagePaste");
        img1.paste(img2, x, y);
        RequestMonitorEventProcessor.onFunctionEnd("ImagePaste");
    }

    public final Struct ImageDrawText(Image img, String str, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");
        // A null attribute struct is passed when the caller gives none. The Struct that drawString
        // returns is handed back unchanged.
        Struct st = img.drawString(str, x, y, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
        return st;

    }

    public final Struct ImageDrawText(Image img, String str, int x, int y, Struct attr) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");

        Struct st = img.drawString(str, x, y, attr);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
        return st;

    }

    /**
     * Unlike the drawing wrappers, the metadata getters are not final, so a subclass may override
     * them. Each one passes pageContext to Image.
     */
    public Struct ImageGetExifMetadata(Image img) {
        // The event name's case ("MetaData") differs from the method name. Keep the start and end
        // strings identical.
        RequestMonitorEventProcessor.onFunctionStart("ImageGetExifMetaData");
        Struct exifdata = img.getExifMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetExifMetaData");
        return exifdata;
    }

    public Struct ImageGetMetadata(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetMetadata");
        Struct imgdata = img.getImageMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetMetadata");
        return imgdata;
    }

    public Struct ImageGetIptcMetadata(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIptcMetaData");
        Struct iptcdata = img.getIptcMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIptcMetaData");
        return iptcdata;
    }

    public String ImageGetEXIFTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetEXIFTag");
        String exifTag = img.getExifTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetEXIFTag");
        return exifTag;
    }

    public String ImageGetIPTCTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIPTCTag");
        String iptcTag = img.getIptcTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIPTCTag");
        return iptcTag;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Image Addshape Functions
    //
    ///////////////////////////////////////////////////////////////////////////////////	
    public final void ImageDrawRect(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
        // The outline form is the default; filled is false.
        img.drawRect(x, y, width, height, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
    }

    public final void ImageDrawRect(Image img, int x, int y, int width, int height, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
        img.drawRect(x, y, width, height, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
    }

    public final void ImageDrawRoundRect(Image img, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
        img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
    }

    public final void ImageDrawRoundRect(Image img, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
        img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
    }

    /**
     * The short overloads add no monitor events of their own. The full overload sends them, so
     * each call is reported once.
     */
    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords) {
        ImageDrawLines(img, xcoords, ycoords, false, false);
    }

    /**
     * isFilled defaults to false whether or not the shape is closed as a polygon.
     */
    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords, boolean isPolygon) {
        ImageDrawLines(img, xcoords, ycoords, isPolygon, false);
    }

    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords, boolean isPolygon, boolean isFilled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawLines");
        // Both arrays are sized from the script arrays before any element is read. Empty arrays
        // pass the length check and reach drawLines with zero points.
        int[] x = new int[xcoords.size()];
        int[] y = new int[ycoords.size()];

        // Unequal counts throw here, after onFunctionStart, so no end event follows and nothing is
        // drawn.
        if (x.length != y.length)
            throw new IllegalArgumentException();

        for (int i = 0; i < x.length; i++) {
            // Each element goes through Cast._int. A value that cannot be converted throws
            // mid-loop, before drawLines runs.
            x[i] = Cast._int(xcoords.get(i));
            y[i] = Cast._int(ycoords.get(i));
        }
        img.drawLines(x, y, isPolygon, isFilled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLines");
    }

    public final void ImageAddBorder(Image img, int thickness) {
        RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
        // With only a thickness, the border type is "zero" and no color is given.
        img.addBorder(thickness, "zero", null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageAddBorder(Image img, int thickness, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
        // Supplying a color switches the type to "constant".
        img.addBorder(thickness, "constant", color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageAddBorder(Image img, int thickness, String color, String type) {
        RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
        // addBorder takes type before color, the reverse of this method's parameter order. Keep
        // the swap if either signature changes.
        img.addBorder(thickness, type, color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        // The defaults are a sunken (raised = false), unfilled rectangle.
        img.draw3DRect(x, y, width, height, false, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height, boolean raised) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        img.draw3DRect(x, y, width, height, raised, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height, boolean raised, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        img.draw3DRect(x, y, width, height, raised, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawOval(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
        // The oval is unfilled unless the six-argument form is used.
        img.drawOval(x, y, width, height, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
    }

    public final void ImageDrawOval(Image img, int x, int y, int width, int height, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
        img.drawOval(x, y, width, height, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
    }

    public final void ImageDrawArc(Image img, int x, int y, int width, int height, int startAngle, int arcAngle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
        // The arc is unfilled by default. Angles are passed through as ints without conversion.
        img.drawArc(x, y, width, height, startAngle, arcAngle, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
    }

    public final void ImageDrawArc(Image img, int x, int y, int width, int height, int startAngle, int arcAngle, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
        img.drawArc(x, y, width, height, startAngle, arcAngle, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
    }

    public final void ImageDrawPoint(Image img, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawPoint");
        img.drawPoint(x, y);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawPoint");
    }

    public final void ImageDrawLine(Image img, int x1, int y1, int x2, int y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawLine");
        img.drawLine(x1, y1, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLine");
    }

    public final void ImageSetDrawingStroke(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
        // null is passed when no stroke attributes are given, leaving the stroke choice to
        // setDrawingStroke.
        img.setDrawingStroke(null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");
    }

    public final void ImageSetDrawingStroke(Image img, Struct attr) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
        img.setDrawingStroke(attr);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");
    }

    public final void ImageDrawQuadraticCurve(Image img, double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawQuadraticCurve");
        img.drawQuadraticCurve(x1, y1, ctrlx, ctrly, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawQuadraticCurve");
    }

    public final void ImageDrawCubicCurve(Image img, double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawCubicCurve");
        img.drawCubicCurve(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawCubicCurve");
    }

    public final void ImageGrayscale(Image img) {
        // The event name uses "GrayScale", which differs in case from the method name.
        RequestMonitorEventProcessor.onFunctionStart("ImageGrayScale");
        img.grayscale();
        RequestMonitorEventProcessor.onFunctionEnd("ImageGrayScale");
    }

    public final void ImageRotate(Image img, double angle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        // The pivot is half the image's width and half its height, computed when the call is made.
        // The angle is narrowed to float.
        img.rotate(img.getWidth() / 2, img.getHeight() / 2, (float) angle, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double angle, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        img.rotate(img.getWidth() / 2, img.getHeight() / 2, (float) angle, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double x, double y, double angle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        // This form uses a caller-chosen pivot. Coordinates and angle are all narrowed to float.
        img.rotate((float) x, (float) y, (float) angle, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double x, double y, double angle, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        img.rotate((float) x, (float) y, (float) angle, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageTranslate(Image img, int xTrans, int yTrans) {
        RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
        // null interpolation is passed when none is given. The offsets are whole pixels.
        img.translate(xTrans, yTrans, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");
    }

    public final void ImageTranslate(Image img, int xTrans, int yTrans, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
        img.translate(xTrans, yTrans, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        // Width and height are strings. With no interpolation given, Image.HIGHESTQUALITY is used.
        img.scaleToFit(fitWidth, fitHeight, Image.HIGHESTQUALITY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        img.scaleToFit(fitWidth, fitHeight, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation, double blurFactor) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        // blurFactor is passed through as a double, without narrowing.
        img.scaleToFit(fitWidth, fitHeight, interpolation, blurFactor);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageResize(Image img, String width, String height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        // Like ImageScaleToFit, this defaults to Image.HIGHESTQUALITY when no interpolation is
        // given.
        img.resize(width, height, Image.HIGHESTQUALITY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageResize(Image img, String width, String height, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        img.resize(width, height, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageResize(Image img, String width, String height, String interpolation, double blurFactor) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        img.resize(width, height, interpolation, blurFactor);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageFlip(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
        // Without a transpose argument, the flip is "VERTICAL".
        img.flip("VERTICAL");
        RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");
    }

    public final void ImageFlip(Image img, String transpose) {
        RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
        img.flip(transpose);
        RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");
    }

    public final void ImageBlur(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
        // The default blur radius is 3.
        img.blur(3);
        RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
    }

    public final void ImageBlur(Image img, int blurRadius) {
        RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
        img.blur(blurRadius);
        RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
    }

    public final void ImageSharpen(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        // The default gain is 1.0. A caller-supplied gain is narrowed to float.
        img.sharpen(1.0f);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final void ImageSharpen(Image img, double gain) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        img.sharpen((float) gain);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final Image ImageCreateCaptcha(int height, int width, String text) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        // Note the argument order: height comes before width, unlike the drawing functions. The
        // defaults are difficulty "low", fonts null, and a font size of 24.
        Image img = ImageHelper.createCaptcha(height, width, text, "low", null, 24);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final Image ImageCreateCaptcha(int height, int width, String text, String difficulty) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        // Only difficulty is caller-supplied; fonts stays null and the font size stays 24.
        Image img = ImageHelper.createCaptcha(height, width, text, difficulty, null, 24);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final Image ImageCreateCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        Image img = ImageHelper.createCaptcha(height, width, text, difficulty, fonts, fontSize);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }
}
