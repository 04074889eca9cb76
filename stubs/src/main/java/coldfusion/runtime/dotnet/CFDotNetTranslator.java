// Stand-in for the .NET bridge (coldfusion.runtime.dotnet), which can't be had here: the
// translation of a .NET object into a CFML value. No .NET runtime runs here: it refuses with a clear error.
package coldfusion.runtime.dotnet;

public class CFDotNetTranslator {
    public static Object dotnetToCF(Object obj) {
        throw new UnsupportedOperationException(".NET objects are not available on this server: there is no .NET bridge.");
    }
}
