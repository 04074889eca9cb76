package coldfusion.server;

import coldfusion.runtime.ApplicationException;

/**
 * The .NET integration service of this server, a plain stand-in: no .NET side agent is installed
 * here, so no .NET object exists (DotNetToCFType hands values back unchanged) and CreateObject of a
 * .NET class refuses with a clear error.
 */
public class DotNetServiceImpl implements DotNetService {

    private String outputDir;

    public DotNetServiceImpl(String outputDir) {
        this.outputDir = outputDir;
    }

    /** There is no local .NET side agent to give the port of. */
    public int getLocalDotnetPort() {
        // Callers asking for the port always get this exception here.
        throw new DotNetNotInstalledException();
    }

    public boolean isDotNetObject(Object obj) {
        // Always false: no value handled here counts as a .NET object.
        return false;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String dir) {
        outputDir = dir;
    }

    public static class DotNetNotInstalledException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public DotNetNotInstalledException() {
            // msg is set directly, so this text is what the error reports.
            this.msg = "The .NET integration is not installed on this server: there is no .NET side agent to create .NET objects.";
        }
    }
}
