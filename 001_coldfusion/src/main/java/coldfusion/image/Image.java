package coldfusion.image;

import coldfusion.runtime.Struct;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.servlet.jsp.PageContext;

/**
 * An image value of CFML: the picture, its drawing state and the operations of the Image
 * functions.
 */
public class Image {

    /** The interpolation used when a function is given none. */
    public static final String HIGHESTQUALITY = "highestQuality";

    public Image() {
    }

    public Image(String path, PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image(Image image, boolean copy) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image(byte[] bytes) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image(BufferedImage image) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image(String source, int width, int height, String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image(String source, int width, int height, String type, String canvasColor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Struct info() {
        throw new UnsupportedOperationException("not written yet");
    }

    public BufferedImage getCurrentImage() {
        throw new UnsupportedOperationException("not written yet");
    }

    public byte[] getImageBytes(String format) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getWidth() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getHeight() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void write(String destination, float quality, boolean overwrite, PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void readBase64(String data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeBase64(String destination, String format, boolean inHTMLFormat, boolean overwrite) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clearRect(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDrawingTranparency(double percentage) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setColor(String color) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setXorMode(String color) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setAntiAliasing(String value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setBackground(String color) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDrawingStroke(Struct attributes) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void translateAxis(int x, int y) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void rotateAxis(double angle) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void rotateAxis(int x, int y, double angle) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void shearAxis(double shx, double shy) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void shear(float shear, String direction, String interpolation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image copyArea(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image copyArea(int x, int y, int width, int height, int destX, int destY) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void overlay(Image image, String rule, String alpha) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void crop(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image makeColorTransparent(List colors) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Image makeTranslucent(double percentage) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void invert() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void paste(Image image, int x, int y) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Struct drawString(String str, int x, int y, Struct attributes) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Struct getExifMetadata(PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Struct getImageMetadata(PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Struct getIptcMetadata(PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getExifTag(String tagname, PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getIptcTag(String tagname, PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawRect(int x, int y, int width, int height, boolean filled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void draw3DRect(int x, int y, int width, int height, boolean raised, boolean filled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawOval(int x, int y, int width, int height, boolean filled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean filled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawPoint(int x, int y) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawLines(int[] xcoords, int[] ycoords, boolean isPolygon, boolean isFilled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawQuadraticCurve(double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void drawCubicCurve(double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addBorder(int thickness, String type, String color) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void grayscale() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void rotate(float x, float y, float angle, String interpolation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void translate(int xTrans, int yTrans, String interpolation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void scaleToFit(String fitWidth, String fitHeight, String interpolation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void scaleToFit(String fitWidth, String fitHeight, String interpolation, double blurFactor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resize(String width, String height, String interpolation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resize(String width, String height, String interpolation, double blurFactor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void flip(String transpose) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void blur(int blurRadius) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void sharpen(float gain) {
        throw new UnsupportedOperationException("not written yet");
    }
}
