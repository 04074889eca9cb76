package coldfusion.flex;

import java.util.Observable;
import java.util.Observer;

/**
 * The Flex data service; it observes the password seed.
 */
public class FlexAssemblerService implements Observer {

    public void update(Observable o, Object arg) {
        throw new UnsupportedOperationException("not written yet");
    }
}
