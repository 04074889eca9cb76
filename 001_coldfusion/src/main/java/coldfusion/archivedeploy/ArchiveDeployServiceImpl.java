package coldfusion.archivedeploy;

import java.util.Observable;
import java.util.Observer;

/**
 * The archive and deployment service; it observes the password seed.
 */
public class ArchiveDeployServiceImpl implements Observer {

    public void update(Observable o, Object arg) {
        throw new UnsupportedOperationException("not written yet");
    }
}
