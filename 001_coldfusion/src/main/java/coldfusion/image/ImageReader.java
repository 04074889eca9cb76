package coldfusion.image;

import coldfusion.vfs.VFSFileFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * The Class ImageReader.
 */
public class ImageReader {
	
	/** The Constant NOT_A_JPEG_FILE. */
	private static final String NOT_A_JPEG_FILE = "Not a JPEG file:";
	
	/** The Constant UNSUPPORTED_IMAGE_TYPE. */
	private static final String UNSUPPORTED_IMAGE_TYPE = "Unsupported Image Type";
	
	/** The Constant ICC_APP2_ENCOUNTERED_WITHOUT_PRIOR_JFIF. */
	private static final String ICC_APP2_ENCOUNTERED_WITHOUT_PRIOR_JFIF = "ICC APP2 encountered without prior JFIF";

	/**
	 * Read image.
	 *
	 * @param source the source object
	 * @param format the format
	 * @return The BufferedImage created from the SourceObject
	 * @throws ImageReadingException 
	 */
	public static BufferedImage readImage(Object source, String format) throws ImageReadingException {
		BufferedImage image = null;
		// A null or empty format is rejected before any stream is opened, so an invalid source
		// with no format reports NoImageFormatException first.
		if ((format == null) || ((format != null) && format.length() == 0)) {
			throw new NoImageFormatException();
		}
		try {
			// Only the exact lowercase strings "jpg" and "jpeg" take the JPEG path; "JPG" or
			// "JPEG" goes through reader discovery instead.
			if (!format.equals("jpg") && !format.equals("jpeg")) {
				InputStream istream = null;
				try {
					istream = getInputStream(source);
					image = readImageForUnknownFormat(istream);
				} catch (Exception e) {
					try {
						istream = closeAndOpenInputStream(source, istream);
						image = ImageIO.read(istream);
					} catch (Exception e1) {
						throw new ImageReadingException(e1.toString());
					}
					finally{
						closeInputStream(istream);
					}
				}
				finally{
					closeInputStream(istream);
				}
			}
			else {
				image = readJPEGImage(source);
			}
		} catch (Exception e) {
			throw new ImageReadingException(e.toString());
		}
		// ImageIO.read returns null when no registered reader accepts the data, so null is turned
		// into an exception here.
		if (image == null) {
			throw new UnableToCreateImageException();
		}
		return image;
	}
	
	/**
	 * Read jpeg image from source.
	 *
	 * @param source the source
	 * @return the buffered image
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static BufferedImage readJPEGImage(Object source) throws IOException {

		InputStream istream = null;
		try {
			istream = getInputStream(source);
			return readJPEGImage(ImageIO.createImageInputStream(istream));
		} catch (IIOException e) {
			// These messages come from the JPEG reader on CMYK, non-JPEG or odd ICC data. The code
			// retries with generic ImageIO.read, then with CMYK-to-RGB conversion.
			if (e.getMessage().equals(UNSUPPORTED_IMAGE_TYPE)
					|| e.getMessage().startsWith(NOT_A_JPEG_FILE)
					|| e.getMessage().startsWith(ICC_APP2_ENCOUNTERED_WITHOUT_PRIOR_JFIF)) {
				try {
					istream = closeAndOpenInputStream(source, istream);
					return ImageIO.read(istream);

				} catch (IOException x) {
					// The conversion attempt is made only for this exact message. Any other
					// IOException from ImageIO.read ends in the empty-message exception below.
					if (x.getMessage().equals(UNSUPPORTED_IMAGE_TYPE)) {
						try {
							istream = closeAndOpenInputStream(source, istream);
							return ConvertCMYKToRGB.returnRGBImage(ImageIO.createImageInputStream(istream));
						} catch (IOException y) {
							throw new ImageReadingException(y.getMessage());
						}finally{
							closeInputStream(istream);
						}
					}
				}
				finally{
					closeInputStream(istream);
				}

			}
		}catch (IOException x) {
			throw new ImageReadingException(x.getMessage());
		}finally{
			closeInputStream(istream);
		}
		// This is reached when the IIOException message matches none of the known ones, or when
		// the retry failed with a different message.
		throw new ImageReadingException("");
	}

	/**
	 * Close and open input stream.
	 *
	 * @param source the source
	 * @param inputStream the input stream
	 * @return the input stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static InputStream closeAndOpenInputStream(Object source,
			InputStream inputStream) throws IOException {
		// Close errors are ignored because the stream is being replaced by a fresh one from the
		// same source.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				;
			}
		}
		return getInputStream(source);
	}

	/**
	 * Gets the input stream.
	 *
	 * @param source the source
	 * @return the input stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static InputStream getInputStream(Object source) throws IOException {
		// Only byte arrays, File (through VFS) and URL are accepted. A URL is fetched again on
		// every reopen.
		if (source instanceof byte[])
			return new ByteArrayInputStream((byte[]) source);
		else if (source instanceof File)
			return VFSFileFactory.getInputStream((File) source);
		else if (source instanceof URL)
			return ((URL) source).openStream();
		else
			throw new InvalidImageSourceException();
	}

	/**
	 * Gets buffer image using appropriate ImageReader when image type is unknown.
	 *
	 * @param istream the input stream
	 * @return the buffered image
	 * @throws Exception 
	 */
	private static BufferedImage readImageForUnknownFormat(InputStream istream) throws Exception {
		BufferedImage image = null;
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(istream);
			Iterator<javax.imageio.ImageReader> imageReaders = ImageIO.getImageReaders(iis);
			javax.imageio.ImageReader reader = null;
			// Only the first reader that claims the stream is tried. A failure in it is not
			// retried with later readers.
			if (imageReaders.hasNext())
				reader = imageReaders.next();
			if (reader == null) {
				throw new NoSuitableReaderFoundException();
			}
			reader.setInput(iis);
			// Only the first image (index 0) is decoded. Further frames, such as in an animated
			// GIF, are ignored.
			image = reader.read(0);
		} catch (Exception e1) {
			throw e1;
		}
		return image;
	}
	
	/**
	 * Read image from bytearray source
	 *
	 * @param source the source
	 * @return BufferedImage
	 * @throws ImageReadingException 
	 */
	public static BufferedImage readImage(byte []source) throws ImageReadingException{
		BufferedImage image = null;
		try {
			// The data is buffered in memory, not in a temporary file. A null array fails in the
			// ByteArrayInputStream constructor.
			ImageInputStream iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(source));
			image = ImageIO.read(iis);
		} catch (IOException e) {
			throw new ImageReadingException(e.getMessage());
		}
		if (image == null) {
			throw new UnableToCreateImageException();
		}
		return image;
	}

	/**
	 * Close input stream.
	 *
	 * @param istream the input stream
	 */
	private static void closeInputStream(InputStream istream){
		try {
			if (istream != null) {	
				istream.close();
				istream = null;
			}
		} catch (IOException e) {
			;
		}
	}

	/**
	 * Read jpeg image.
	 *
	 * @param input the input
	 * @return the buffered image
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static BufferedImage readJPEGImage(ImageInputStream input) throws IOException {
		javax.imageio.ImageReader reader = getJpegImageReader();
		try {
			// seekForwardOnly and ignoreMetadata are both true, so metadata is skipped and earlier
			// stream positions cannot be revisited.
			reader.setInput(input, true, true);
			return reader.read(0);
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception x) {
				;
			}
			if (reader != null)
				reader.dispose();
		}
	}

	/**
	 * Gets the jpeg image reader, preferring one other than the native CLib reader.
	 *
	 * @return the jpeg image reader
	 */
	private static javax.imageio.ImageReader getJpegImageReader() {
		Iterator<javax.imageio.ImageReader> iter = ImageIO.getImageReadersByFormatName("jpeg");
		javax.imageio.ImageReader reader = null;
		// If every reader is the CLib one, the last one is returned anyway. If no JPEG reader is
		// registered, the result is null.
		while (iter.hasNext()) {
			reader = iter.next();
			if (!reader.getClass().getName().equals("com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader")) {
				break;
			}
		}
		return reader;
	}

	/**
	 * Gets the readable formats.
	 *
	 * @return the readable formats
	 */
	public static String getReadableFormats() {
		// Names are uppercased and sorted, and each distinct name is kept once. For example,
		// "jpeg" and "JPEG" give a single "JPEG,", and the trailing comma is then cut off. An
		// empty name list would make substring fail.
		String[] readFormats = ImageIO.getReaderFormatNames();
		Arrays.sort(readFormats);
		String temp = "";
		for (int i = 0; i < readFormats.length; i++) {
			if (temp.indexOf(readFormats[i].toUpperCase()) == -1)
				temp += readFormats[i].toUpperCase() + ",";
		}
		return temp.substring(0, temp.length() - 1);
	}
	
	/**
	 * Gets the readable formats for osx.
	 *
	 * @return the readable formats for osx
	 */
	public static String getReadableFormatsForOSX()
	{
		// This is a fixed list, independent of the installed ImageIO plugins.
		return "BMP,FPX,GIF,JPEG,PNG,PNM";
	}

	/**
	 * The Class NoImageFormatException.
	 */
	public static final class NoImageFormatException extends ImageException {
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		public NoImageFormatException() {
			super();
		}
	}

	/**
	 * The Class InvalidImageSourceException.
	 */
	public static final class InvalidImageSourceException extends ImageException {
		
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		public InvalidImageSourceException() {
			super();
		}
	}

	/**
	 * The Class UnsupportedImageFormatException.
	 */
	public static final class UnsupportedImageFormatException extends ImageException {
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;
		
		/** The format. */
		public String format;

		/**
		 * @param format
		 *            the format
		 */
		public UnsupportedImageFormatException(String format) {
			super();
			this.format = format;
		}
	}

	/**
	 * The Class NoSuitableReaderFoundException.
	 */
	public static final class NoSuitableReaderFoundException extends ImageException {
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		public NoSuitableReaderFoundException() {
			super();
		}
	}

	/**
	 * The Class UnableToCreateImageException.
	 */
	public static final class UnableToCreateImageException extends ImageException {
		
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		public UnableToCreateImageException() {
			super();
		}
	}
	
	/**
	 * The Class ImageReadingException.
	 */
	public static final class ImageReadingException extends ImageException {
		
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;
		
		/** The msg. */
		public String msg;

		/**
		 * @param msg the message
		 */
		public ImageReadingException(String msg) {
			super();
			this.msg = msg;
		}
	}
}
