package coldfusion.mail;

import java.util.Observable;
import java.util.Observer;

/**
 * The mail spool service; it observes the password seed.
 */
public class MailSpooler implements Observer {

    public void update(Observable o, Object arg) {
        throw new UnsupportedOperationException("not written yet");
    }
}
