package coldfusion.server;

/**
 * The runtime settings of the server.
 */
public interface RuntimeService {

    /** The charset files are read and written in when none is given. */
    String defaultFileCharset = java.nio.charset.Charset.defaultCharset().name();

    String getRootDir();

    String getLibDir();

    String getTempCacheDirectory();

    Object getSessionTimeout();

    boolean isFileLockEnabled();

    double getPostSizeLimit();

    int getPostParametersLimit();

    int getInMemoryFileSystemAppLimit();

    /**
     * These getters return boxed Boolean and Integer, so a null result is possible by type; unbox
     * only after a null check.
     */
    Boolean isCFInternalCookiesDisableUpdate();

    Boolean isHttpOnlySessionCookie();

    Boolean isSecureSessionCookie();

    Integer getSessionCookieTimeout();

    String getSessionCookieDomain();

    Boolean getPreserveCaseForSerialize();

    String getCompileExtForInclude();
}
