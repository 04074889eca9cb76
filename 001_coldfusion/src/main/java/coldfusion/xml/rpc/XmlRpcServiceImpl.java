package coldfusion.xml.rpc;

import java.util.Observable;
import java.util.Observer;

/**
 * The web service (XML-RPC) service; it observes the password seed.
 */
public class XmlRpcServiceImpl implements Observer {

    public void update(Observable o, Object arg) {
        throw new UnsupportedOperationException("not written yet");
    }
}
