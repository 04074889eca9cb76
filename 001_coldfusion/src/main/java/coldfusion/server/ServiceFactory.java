package coldfusion.server;

import coldfusion.runtime.ClientScopeService;

/**
 * Where the running server's services are found.
 */
public class ServiceFactory {

    /** Thrown when a service is asked for that the server has not set up. */
    public static class ServiceNotAvailableException extends ServiceRuntimeException {

        public ServiceNotAvailableException(String serviceName) {
            super(serviceName);
        }
    }

    public static SecurityService getSecurityService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static LoggingService getLoggingService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RuntimeService getRuntimeService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static SchedulerService getSchedulerService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static DataSourceService getDataSourceService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static DebuggingService getDebuggingService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static DocumentService getDocumentService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static DotNetService getDotNetService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static EventGatewayService getEventProcessorService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static JaxRsService getJaxRsService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static LicenseService getLicenseService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static MetricsService getMetricsService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RegistryService getRegistryService() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static ClientScopeService getClientScopeService() {
        throw new UnsupportedOperationException("not written yet");
    }
}
