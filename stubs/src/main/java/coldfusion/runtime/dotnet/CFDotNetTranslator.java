// Stand-in for the .NET bridge (coldfusion.runtime.dotnet), which can't be had here: the
// translation of a .NET object into a CFML value.
package coldfusion.runtime.dotnet;

public class CFDotNetTranslator {
    public static Object dotnetToCF(Object obj) {
        throw new UnsupportedOperationException("not written yet");
    }
}
