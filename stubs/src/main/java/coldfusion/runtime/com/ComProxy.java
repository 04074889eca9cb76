// Stand-in for the COM bridge (coldfusion.runtime.com), which can't be had here: the proxy of a
// COM object that ReleaseComObject releases. No COM host runs here: it refuses with a clear error.
package coldfusion.runtime.com;

public class ComProxy {
    public void release() {
        throw new UnsupportedOperationException("COM objects are not available on this server: there is no COM bridge.");
    }
}
