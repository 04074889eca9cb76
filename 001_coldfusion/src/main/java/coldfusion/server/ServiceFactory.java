package coldfusion.server;

import coldfusion.runtime.ClientScopeService;

/**
 * Where the running server's services are found. The server sets each service as it starts it;
 * a getter gives null for a service that was not set, except getMetricsService, which throws.
 */
public class ServiceFactory {

    /**
     * Plain static fields. A setter replaces the service for the whole JVM, and setting null
     * unsets it.
     */
    private static SecurityService securityService;
    private static LoggingService loggingService;
    private static RuntimeService runtimeService;
    private static SchedulerService schedulerService;
    private static CronService cronService;
    private static DataSourceService dataSourceService;
    private static DebuggingService debuggingService;
    private static DocumentService documentService;
    private static DotNetService dotNetService;
    private static EventGatewayService eventProcessorService;
    private static JaxRsService jaxRsService;
    private static LicenseService licenseService;
    private static MetricsService metricsService;
    private static RegistryService registryService;
    private static ClientScopeService clientScopeService;
    private static WebSocketService webSocketService;

    /** Thrown when a service is asked for that the server has not set up. */
    public static class ServiceNotAvailableException extends ServiceRuntimeException {

        /**
         * The message is just the service's name, for example "MetricsService".
         */
        public ServiceNotAvailableException(String serviceName) {
            super(serviceName);
        }
    }

    public static SecurityService getSecurityService() {
        return securityService;
    }

    public static void setSecurityService(SecurityService service) {
        securityService = service;
    }

    public static LoggingService getLoggingService() {
        return loggingService;
    }

    public static void setLoggingService(LoggingService service) {
        loggingService = service;
    }

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static void setRuntimeService(RuntimeService service) {
        runtimeService = service;
    }

    public static SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public static void setSchedulerService(SchedulerService service) {
        schedulerService = service;
    }

    public static CronService getCronService() {
        return cronService;
    }

    public static void setCronService(CronService service) {
        cronService = service;
    }

    public static DataSourceService getDataSourceService() {
        return dataSourceService;
    }

    public static void setDataSourceService(DataSourceService service) {
        dataSourceService = service;
    }

    public static DebuggingService getDebuggingService() {
        return debuggingService;
    }

    public static void setDebuggingService(DebuggingService service) {
        debuggingService = service;
    }

    public static DocumentService getDocumentService() {
        return documentService;
    }

    public static void setDocumentService(DocumentService service) {
        documentService = service;
    }

    public static DotNetService getDotNetService() {
        return dotNetService;
    }

    public static void setDotNetService(DotNetService service) {
        dotNetService = service;
    }

    public static EventGatewayService getEventProcessorService() {
        return eventProcessorService;
    }

    public static void setEventProcessorService(EventGatewayService service) {
        eventProcessorService = service;
    }

    public static JaxRsService getJaxRsService() {
        return jaxRsService;
    }

    public static void setJaxRsService(JaxRsService service) {
        jaxRsService = service;
    }

    public static LicenseService getLicenseService() {
        return licenseService;
    }

    public static void setLicenseService(LicenseService service) {
        licenseService = service;
    }

    /** Throws ServiceNotAvailableException when the server runs without metrics. */
    public static MetricsService getMetricsService() {
        // Read once into a local, so the null check and the returned value are the same reference
        // even if the field is set meanwhile.
        MetricsService service = metricsService;
        if (service == null) {
            // Callers that can run without metrics catch this, as the page servlet does.
            throw new ServiceNotAvailableException("MetricsService");
        }
        return service;
    }

    /**
     * Setting null makes getMetricsService throw again.
     */
    public static void setMetricsService(MetricsService service) {
        metricsService = service;
    }

    public static RegistryService getRegistryService() {
        return registryService;
    }

    public static void setRegistryService(RegistryService service) {
        registryService = service;
    }

    public static WebSocketService getWebSocketService() {
        return webSocketService;
    }

    public static void setWebSocketService(WebSocketService service) {
        webSocketService = service;
    }

    public static ClientScopeService getClientScopeService() {
        return clientScopeService;
    }

    public static void setClientScopeService(ClientScopeService service) {
        clientScopeService = service;
    }
}
