package coldfusion.runtime;

/**
 * Told when an application starts, changes and stops.
 */
public interface ApplicationEventListener {

    /**
     * AppHelper calls this and then onApplicationStart when an application first gets settings.
     */
    void beforeApplicationStart(ApplicationScope appScope);

    void onApplicationStart(ApplicationScope appScope);

    void onApplicationChange(ApplicationScope appScope);

    void beforeApplicationStop(ApplicationScope appScope);

    void onApplicationStop(ApplicationScope appScope);
}
