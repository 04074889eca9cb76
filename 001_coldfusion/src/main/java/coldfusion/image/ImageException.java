package coldfusion.image;

import coldfusion.runtime.ApplicationException;

/**
 * Base of the errors in reading, writing and changing images. Unchecked, like the other
 * application errors.
 */
public class ImageException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public ImageException() {
    }
}
