package coldfusion.scheduling;

import coldfusion.runtime.NeoException;

public class SchedulingNoSuchTaskException extends NeoException {

    public SchedulingNoSuchTaskException(String arg0) {
    }
}
