package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/**
 * The errors of the cache operations.
 */
public class CacheExceptions {

    /** A cache of this name exists already. */
    public static class CacheAlreadyExistsException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        /**
         * The name as given, for a handler to read.
         */
        public String cacheName;

        public CacheAlreadyExistsException(String cacheName) {
            this.cacheName = cacheName;
            msg = "Cache " + cacheName + " already exists.";
        }
    }

    /** A cache region that does not exist. */
    public static class CacheNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String cacheName;

        public CacheNotFoundException(String cacheName) {
            this.cacheName = cacheName;
            msg = "Cache " + cacheName + " does not exist.";
        }
    }

    /** An id that the cache does not hold. */
    public static class CacheIdNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public CacheIdNotFoundException(Object id, String caller) {
            // caller names the function or tag that asked, so the message says which one failed.
            // The id is shown in its string form.
            msg = "The id " + id + " given to the " + caller + " is not in the cache.";
        }
    }
}
