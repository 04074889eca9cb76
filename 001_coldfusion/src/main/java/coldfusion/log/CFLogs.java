package coldfusion.log;

/**
 * The server's built-in logs; LogService gives each its own file.
 */
public class CFLogs {

    /**
     * Each logger is made once, when the class loads. Logger.getLogger hands these same objects to
     * any later call with the name, so switching one off or changing its level affects every
     * holder. All names start with "coldfusion.", which makes them children of the log4j logger
     * "coldfusion" and of root.
     */
    public static final Logger APPLICATION_LOG = Logger.getLogger("coldfusion.application");
    public static final Logger CAR_LOG = Logger.getLogger("coldfusion.car");
    public static final Logger CUSTOMTAG_LOG = Logger.getLogger("coldfusion.customtag");
    public static final Logger MAIL_LOG = Logger.getLogger("coldfusion.mail");
    public static final Logger MAILSENT_LOG = Logger.getLogger("coldfusion.mailsent");
    public static final Logger RDS_LOG = Logger.getLogger("coldfusion.rds");
    public static final Logger REMOTE_LOG = Logger.getLogger("coldfusion.remote");
    public static final Logger SCHEDULER_LOG = Logger.getLogger("coldfusion.scheduler");
    public static final Logger SERVER_LOG = Logger.getLogger("coldfusion.server");
    public static final Logger WEBSERVER_LOG = Logger.getLogger("coldfusion.webserver");
    public static final Logger FLASH_LOG = Logger.getLogger("coldfusion.flash");
    /**
     * The log's name, coldfusion.eventgateway, is what Logger.isLogger and getLogger match, not
     * the constant's name. The same goes for REPORT_LOG (coldfusion.reporting) and
     * PDFA2_ARCHIVE_LOG (coldfusion.pdfarchive).
     */
    public static final Logger EVENT_LOG = Logger.getLogger("coldfusion.eventgateway");
    public static final Logger MONITOR_LOG = Logger.getLogger("coldfusion.monitor");
    public static final Logger PRINT_LOG = Logger.getLogger("coldfusion.print");
    public static final Logger DOTNET_LOG = Logger.getLogger("coldfusion.dotnet");
    public static final Logger REPORT_LOG = Logger.getLogger("coldfusion.reporting");
    public static final Logger PORTLET_LOG = Logger.getLogger("coldfusion.portlet");
    public static final Logger DERBY_LOG = Logger.getLogger("coldfusion.derby");
    public static final Logger HTTP_LOG = Logger.getLogger("coldfusion.http");
    public static final Logger WEBSERVICE_LOG = Logger.getLogger("coldfusion.webservice");
    public static final Logger FTP_LOG = Logger.getLogger("coldfusion.ftp");
    public static final Logger FEED_LOG = Logger.getLogger("coldfusion.feed");
    public static final Logger ESAPI_LOG = Logger.getLogger("coldfusion.esapi");
    public static final Logger RESTSERVICE_LOG = Logger.getLogger("coldfusion.restservice");
    public static final Logger WEBSOCKET_LOG = Logger.getLogger("coldfusion.websocket");
    public static final Logger WEBSOCKETPROXY_LOG = Logger.getLogger("coldfusion.websocketproxy");
    public static final Logger SECURITY_LOG = Logger.getLogger("coldfusion.security");
    public static final Logger METRICS_LOG = Logger.getLogger("coldfusion.metrics");
    public static final Logger PDFA2_ARCHIVE_LOG = Logger.getLogger("coldfusion.pdfarchive");
}
