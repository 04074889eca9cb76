package coldfusion.server;

/**
 * The server's performance metrics.
 */
public interface MetricsService {

    /**
     * value is a time in ms; MetricsServiceImpl upper-cases the name.
     */
    void updateMetric(String name, int value);

    Object getMetric(String name);

    Object getPerfmonMetrics();
}
