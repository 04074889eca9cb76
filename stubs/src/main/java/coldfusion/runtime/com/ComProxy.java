// Stand-in for the COM bridge (coldfusion.runtime.com), which can't be had here: the proxy of a
// COM object that ReleaseComObject releases.
package coldfusion.runtime.com;

public class ComProxy {
    public void release() {
        throw new UnsupportedOperationException("not written yet");
    }
}
