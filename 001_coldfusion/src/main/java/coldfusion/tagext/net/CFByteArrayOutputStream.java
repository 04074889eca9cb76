package coldfusion.tagext.net;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream with a given initial size.
 */
public class CFByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * size is only the starting capacity; the buffer grows as bytes are written.
     */
    public CFByteArrayOutputStream(int size) {
        super(size);
    }
}
