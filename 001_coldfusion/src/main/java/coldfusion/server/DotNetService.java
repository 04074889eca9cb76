package coldfusion.server;

/**
 * The .NET integration service.
 */
public interface DotNetService {

    /**
     * DotNetServiceImpl throws DotNetNotInstalledException here instead of giving a port.
     */
    int getLocalDotnetPort();

    boolean isDotNetObject(Object obj);

    String getOutputDir();

    void setOutputDir(String dir);
}
