package coldfusion.monitor;

public interface MonitoringService {

}
