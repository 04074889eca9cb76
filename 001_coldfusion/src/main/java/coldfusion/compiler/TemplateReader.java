/*
 * Wraps a template byte stream and picks how to decode it from its leading bytes. Encrypted pages
 * are stripped of their header and decrypted. Report templates are decoded, and Java class files
 * are flagged and left unread as characters. For text, the encoding comes from a byte-order mark,
 * else from EncodingDetector, optionally overridden by a system property. The resulting
 * InputStreamReader is stored in the inherited reader field, and a mark on the byte stream lets
 * resetEncoding rebuild it with another charset.
 */
package coldfusion.compiler;

import coldfusion.Acme.Crypto.DesCipher;
import coldfusion.util.BOMReader;
import coldfusion.util.EncodingDetector;
import coldfusion.util.IOUtils;
import coldfusion.util.ReportDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 This handles all the low level byte munging required to read a cf page.

 <UL>
 <LI>Decrypts encrypted CFML pages and decodes report templates
 </UL>

 @see BOMReader
 */


public class TemplateReader extends BOMReader {
   /**
    * ID_HEADER is a prefix of NEW_HEADER, so the constructor must test NEW_HEADER first or
    * new-version pages would take the older path.
    */
   private static final byte[] ID_HEADER =
   toBytes("Allaire Cold Fusion Template\nHeader Size: ");
   private static final byte[] NEW_HEADER =
   toBytes("Allaire Cold Fusion Template\nHeader Size: New Version");
   private static final byte[] CFR_HEADER =
   toBytes("ColdFusion Report Template");
   private static final byte[] CAFEBABE =
   {
      (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe
   };
   private static final int BUFSIZE = 8192;
   /**
    * Read once at class load; a trimmed value of "true" in any case enables it, and any other
    * non-empty value disables it.
    */
   private static Boolean readFullyForEncodingDetection = false;
   private static final String READ_FULLY_FOR_ENCODING_DETECTION = "coldfusion.compile.encoding.detect.readfully";
   private boolean isClasses = false;
   private boolean isReport = false;

   static {
      String propertyValue =  System.getProperty(READ_FULLY_FOR_ENCODING_DETECTION);
      if(propertyValue != null && propertyValue.length() > 0) {
         readFullyForEncodingDetection = Boolean.valueOf(propertyValue.trim());
      }
   }

   public TemplateReader(InputStream in) throws IOException {
      this(new BufferedInputStream(in,BUFSIZE));
   }

   public TemplateReader(BufferedInputStream in) throws IOException {
      if (startsWith(in, NEW_HEADER)) {
         // The two encrypted formats differ in order: here the digest is skipped and the rest is
         // decrypted before the 0x1a-terminated header is removed. The older format removes the
         // header first.
         checkHash(in);
         in = decrypt(in);
         removeHeader(in);
      }
      else if (startsWith(in, ID_HEADER)) {
         removeHeader(in);
         in = decrypt(in);
      }
      else if (startsWith(in, CAFEBABE)) {
         // Class files get no reader; the stream is rewound and kept by the superclass, and
         // callers must check isClasses before reading characters.
         this.isClasses = true;
         in.reset();
         return;
      }
      else if (startsWith(in, CFR_HEADER)) {
         removeHeader(in);
         in = getReport(in);
         this.isReport = true;
      }

      EncodingDetector detector;
      String encoding = getBOMEncoding(in);

      if (encoding != null)
      {
          // A byte-order mark counts as an explicit encoding, so detection is skipped.
          explicitEncodingSet = true;
      } else {
          detector = new EncodingDetector(true);
          if (readFullyForEncodingDetection) {
             // Buffering the whole page lets the detector see every byte; the copy replaces in so
             // the page can still be read from its start.
             byte[] pageBytes = IOUtils.toByteArray(in);
             encoding = detector.detectEncoding(pageBytes);
             ByteArrayInputStream stream = new ByteArrayInputStream(pageBytes);
             in = new BufferedInputStream(stream);
          } else {
             encoding = detector.detectEncoding(in);
          }
          String isDetectEncode = System.getProperty("file.usesystemencoding");
          if(isDetectEncode != null && isDetectEncode.equals("true"))
          {
              // With file.usesystemencoding=true the detected charset is dropped and the reader
              // below uses the platform default.
              encoding = null;
          }
      }

      if (encoding != null)
          reader = new InputStreamReader(in, encoding);
      else
          reader = new InputStreamReader(in);

      // resetEncoding rewinds to this mark; if the reader has consumed more than BUFSIZE bytes
      // past it, reset fails.
      in.mark(BUFSIZE);
      this.in = in;
   }

   /**
    * Skips the 16-byte digest that follows the new-version header.
    */
   private void checkHash(InputStream in)   throws IOException {
      byte[] digest = new byte[16];
      readFully(in, digest);
   }

   private void removeHeader(InputStream in) throws IOException {
      int c = in.read();

      // Consumes bytes up to and including 0x1a; a stream that ends first throws EOFException.
      while (c != 0x1a) {
         if (c == -1) {
            throw new EOFException("Header end character not found");
         }

         c = in.read();
      }
   }

   /**
    * DES key for encrypted templates.
    */
   private static final byte[] CFENCRYPT_KEY = new byte[]
   {
      0, 0, 0, 0, 0, 0, 0, 0
   };

   private static BufferedInputStream decrypt(InputStream in) throws IOException {
      //cfEncrypt
      try {
         DesCipher cipher = new DesCipher(CFENCRYPT_KEY);
         int b;
         int times;
         int rem;
         int    count = 0;
         // The buffer starts at available() and grows to 2*count+1 when full, so a start of 0
         // grows to 1, 3, 7, 15.
         byte[] bin   = new byte[in.available()];

         b = in.read();

         while (b != -1) {
            if (count == bin.length) {
               //we have to grow.  Grow exponentially to avoid allocation overhead
               byte[] b2 = new byte[2 * count + 1];

               System.arraycopy(bin, 0, b2, 0, count);
               bin = b2;
            }

            bin[count++] = (byte)b;
            b            = in.read();
         }

         byte[] out = new byte[bin.length];

         // Example: 20 bytes give times=2, so bytes 0-15 go through DES, and rem=4, so bytes 16-19
         // are XORed with 16..19. The noise is the index cast to byte, so index 300 uses 44.
         times = count / 8;
         rem   = count % 8;

         for (int i = 0; i < times; i++) {
            cipher.decrypt(bin, i * 8, out, i * 8);
         }

         // XOR the trailing partial block with each byte's offset.

         for (int i = count - rem; i < count; i++) {
            byte noise = (byte)i;

            out[i] = (byte)(bin[i] ^ noise);
         }

         in.close();

         return new BufferedInputStream(new ByteArrayInputStream(out));
      }
      catch (Exception ex) {
         ex.printStackTrace();

         throw new IOException(ex.getMessage());
      }
   }

   protected static byte[] toBytes(String s) {
      byte[] b = new byte[s.length()];

      // The deprecated getBytes keeps only the low eight bits of each char, which suits these
      // ASCII header strings.
      s.getBytes(0, b.length, b, 0);

      return b;
   }

   /**
    * Loops until b is full, since one read may return fewer bytes; an early end of stream throws
    * EOFException.
    */
   protected void readFully(InputStream in,byte[] b) throws IOException {
      int len = b.length;
      int off = 0;
      int actual;

      do{
         actual = in.read(b, off, len);

         if (actual == -1) {
            throw new EOFException();
         }

         len -= actual;
         off += actual;
      }while(len > 0);
   }

   /**
    * The whole remaining stream is buffered and closed before decoding; any Throwable from the
    * decoder becomes an IOException.
    */
   private BufferedInputStream getReport(InputStream in) throws IOException {
      int    b;
      int    count = 0;
      byte[] b1    = new byte[in.available()];

      b = in.read();

      while (b != -1) {
         if (count == b1.length) {
            //we have to grow.  Grow exponentially to avoid allocation overhead
            byte[] b2 = new byte[2 * count + 1];

            System.arraycopy(b1, 0, b2, 0, count);

            b1 = b2;
         }

         b1[count++] = (byte)b;
         b           = in.read();
      }

      in.close();

      try {
         // Use the reporting engine to decode the template.
         byte[] o = ReportDecoder.getReport(b1);

         return new BufferedInputStream(new ByteArrayInputStream(o));
      }
      catch (Throwable e) {
         throw new IOException("Unable to execute report decoding function: " + e.toString());
      }
   }

   public void resetEncoding(String desiredEncoding) {
      // Marks the encoding as explicit, rewinds to the mark set in the constructor, and replaces
      // the reader. A failed rewind is rethrown as InvalidInputStateException, and an unsupported
      // charset as CompilerInternalException.
      this.explicitEncodingSet = true;
      try
      {
          in.reset();
      }
      catch (IOException ex)
      {
          throw new InvalidInputStateException(ex);
      }
      try {
          this.reader = new InputStreamReader(in, desiredEncoding);
       } catch (IOException ex) {
           throw new CompilerInternalException(ex);
       }
   }

   public boolean isClasses() {
      return isClasses;
   }

   public boolean isReport() {
      return isReport;
   }

   public class InvalidInputStateException extends ParseException {
      public Exception rootCause;

      public InvalidInputStateException(Exception rootCause) {
          this.rootCause = rootCause;
      }
   }
}
