package coldfusion.lucene;

import java.util.Observable;
import java.util.Observer;

/**
 * The search service; it observes the password seed.
 */
public class SolrServiceImpl implements Observer {

    public void update(Observable o, Object arg) {
        throw new UnsupportedOperationException("not written yet");
    }
}
