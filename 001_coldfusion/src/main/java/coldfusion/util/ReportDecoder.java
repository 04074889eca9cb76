/*
 * Loads the native reporting library that matches the current OS and CPU when the class is first
 * initialized, and then exposes one native method, getReport, that maps report bytes to bytes. No
 * exception leaves the loader: a failed load is only logged, and a later call to getReport then
 * cannot find its native code.
 */
package coldfusion.util;

import coldfusion.log.CFLogs;

// Loads the platform specific native reporting library
// for the machine at hand.
public class ReportDecoder
{
    /**
     * Maps the upper-cased os.name prefix to a library suffix. For example, Linux on amd64 loads
     * nvr_linux64, Linux on ppc64 loads nvr_powerlinux, and Mac OS X loads nvr_osx.
     */
    static
    {
        String suffix = null;
        String x = System.getProperty("os.name");
        if( x != null )
        {
            x = x.toUpperCase();
            if( x.startsWith("WINDOWS") )
                suffix = "win";
            else if( x.startsWith("LINUX") )
                suffix = "linux";
            else if( x.startsWith("SUNOS") ||
                     x.startsWith("SOLARIS") )
                suffix = "solaris";
            else if( x.startsWith("MAC") )
                suffix = "osx";
            else if( x.startsWith("AIX") )
                suffix = "aix";
            else if( x.startsWith("HP") )
                suffix = "hpux";
            if( suffix != null )
            {
                try
                {
                    String arch = System.getProperty("os.arch");
                    // The ppc test comes first, so a 64-bit PowerPC Linux gets the powerlinux
                    // library and not the linux64 one.
                    if( arch.indexOf("ppc") != -1 && suffix.equals("linux") )
                        System.loadLibrary( "nvr_powerlinux" );
                    else if( arch.indexOf("64") != -1 && (suffix.equals("linux") || suffix.equals("win")) )
                        System.loadLibrary("nvr_" + suffix + "64");
                    else
                        System.loadLibrary("nvr_" + suffix);
                }
                catch(Throwable t)
                {
                    // A failed first load is retried with a 32 suffix, for example nvr_win32; only
                    // if this also fails is the first error logged.
                    String suffix32 = suffix + "32";
                    try
                    {
                        System.loadLibrary("nvr_" + suffix32);
                    }
                    catch(Throwable t1)
                    {
                        CFLogs.SERVER_LOG.warn("Unable to load library: nvr_" + suffix + ": " + t.toString(), t);
                    }
                }
            }
            else
            {
                CFLogs.SERVER_LOG.warn( "Unable to load reporting library: Unrecognized OS: " + x );
            }
        }
        else
        {
            CFLogs.SERVER_LOG.warn( "Unable to load reporting library: os.name System property not set" );
        }
    }

    /**
     * Runs only if the static block loaded a library that supplies this method.
     */
    public static native byte[] getReport( byte[] report );
}
