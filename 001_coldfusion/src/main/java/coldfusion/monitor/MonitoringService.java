package coldfusion.monitor;

/**
 * The server monitoring service.
 */
public interface MonitoringService {
}
