package coldfusion.print;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Array;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;

import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.servlet.jsp.PageContext;

/**
 * Base class for cfprint printing.
 */
class PrintBase {

    /**
     * Shared state for one cfprint job: attribute set, doc flavor and target printer name.
     */
    PageContext pageContext;
    String type;
    Object source;

    String password = null;
    String printer = null;
    PrintRequestAttributeSet attributeSet = null;
    DocFlavor docFlavor = null;
    Logger logger = CFLogs.PRINT_LOG;
    boolean isDebug = false;

    private boolean fidelity = false;
    private boolean isFidelityRemoved = false;
    private String defaultPrinter = null;

    public static final String DEFAULT_PRINT_JOB_NAME = "ColdFusion Print Job";


    /**
     * Only the "pdf" type sets a doc flavor here; for any other type it stays null, which print
     * service lookups treat as any flavor.
     */
    protected PrintBase(PageContext pageContext, String type) {
        this.pageContext = pageContext;
        this.type = type;

        // PDF sources are printed as a Pageable
        if (this.type.equals("pdf"))
            docFlavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;

        // System property cfprint.debug turns on debug logging
        if (Boolean.getBoolean("cfprint.debug")) {
            isDebug = true;
            logger.setPriority("debug");
        }

    }

    protected PrintBase(PageContext pageContext, String type, Object source, String password) {
        this(pageContext, type);
        this.source = source;
        this.password = password;
    }

    protected PrintBase(String type) {
        this(null, type);
    }

    ////// SETTING PRINT ATTRIBUTES ///////

    protected void setFidelity() {

        if (attributeSet != null) {
            Fidelity myFidelity = (Fidelity) attributeSet.get(Fidelity.class);
            fidelity = myFidelity != null && myFidelity == Fidelity.FIDELITY_TRUE;
        } else
            fidelity = false;
    }

    // Name of the default printer, or null if there is none; cached after the first lookup.
    protected String getDefaultPrinter() {

        if (defaultPrinter == null) {
            PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();

            if (defaultPrintService != null)
                defaultPrinter = defaultPrintService.getName();
        }

        return defaultPrinter;
    }

    // Names of all printers supporting the doc flavor; empty if there are none.
    protected ArrayList getAllPrinters() {

        ArrayList pList = new ArrayList();
        PrintService[] service = PrintServiceLookup.lookupPrintServices(docFlavor, null);

        for (int i = 0; i < service.length; i++)
            pList.add(service[i].getName());

        return pList;
    }

    /**
     * A null printer name is replaced by the default printer, so after this call the printer field
     * holds a name. The names collected up to the point of failure go into the error message.
     */
    protected PrintService getPrintService() throws CFPrintException {

        // Check for default printer if printer is null
        if (printer == null) {
            printer = getDefaultPrinter();
            if (printer == null)
                throw new NoDefaultPrinterException();
        }

        // Get the print service matching the printer name.
        PrintService myPrintService = null;
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        PrintService[] service = PrintServiceLookup.lookupPrintServices(docFlavor, aset);
        ArrayList printerList = new ArrayList();

        for (int i = 0; i < service.length; i++) {
            printerList.add(service[i].getName());
            if (service[i].getName().equals(printer)) {
                myPrintService = service[i];
                break;
            }
        }

        // Throw an exception if we couldn't find a matching PrintService.
        // (Note: the display string is a formatted (pretty) string for use in error messages only.)
        if (myPrintService == null)
        {
            throw new PrinterUnavailableException(printer, PrintUtil.toDisplayString(printerList));
        }

        return myPrintService;
    }

    /* Returns the names of the attributes in the attribute set that this PrintService cannot support,
     * or null if there is no attribute set or no unsupported attributes. The names are logged at debug level.
     */
    protected ArrayList getUnsupportedAttributes(PrintService printService) {

        ArrayList attrList = null;

        if (attributeSet != null) {

            AttributeSet unsupportedAttributes = printService.getUnsupportedAttributes(docFlavor, attributeSet);

            // Collect the name of each unsupported attribute.
            if (unsupportedAttributes != null) {
                Attribute[] attrArray = unsupportedAttributes.toArray();

                attrList = new ArrayList(attrArray.length);

                for (int i = 0; i < attrArray.length; i++)
                    attrList.add(attrArray[i].getName());

                logger.debug(RB.getString(this, "cfprint.UnsupportedAttributes", printer, type, attrList));
            }
        }

        return attrList;
    }

    /* If Fidelity.FIDELITY_TRUE and the printer does not support Fidelity, then remove the Fidelity attribute.
     * If there are unsupported attributes, then throw a CFPrintRequestAttributeException.
     */
    void checkAttributesForFidelity(PrintService printService) throws CFPrintRequestAttributeException {

        if (fidelity) {
            if (!printService.isAttributeCategorySupported(Fidelity.FIDELITY_TRUE.getClass()))
            {
                logger.debug("cfprint: removing fidelity from attributeSet");
                isFidelityRemoved = attributeSet.remove(Fidelity.FIDELITY_TRUE.getClass());
            }

            ArrayList attrList = getUnsupportedAttributes(printService);

            if (attrList != null)
                throw new CFPrintRequestAttributeException(PrintUtil.toCFAttributeNames(attrList),printService.getName());
        }
    }

    // Set the JobName attribute based on the source.  If the source is a String, meaning it is a path/URL,
    // extract the filename and use as JobName.  If no filename is available, use the default JobName.
    protected String setJobNameAttribute(PrintService printService) {

        if (attributeSet != null)
        {
            Attribute attr = (Attribute)attributeSet.get(JobName.class);

            // No JobName attribute set
            if (attr == null) {

                String jobNameStr = null;

                // If source is a path/URL, get the filename with the VFS.
                if (source instanceof String)
                    jobNameStr = VFSFileFactory.getFileObject((String) source).getName();

                // If there is no filename available, use default JobName
                if (jobNameStr == null)
                    jobNameStr = DEFAULT_PRINT_JOB_NAME;

                // Check if the printer supports JobName attribute value
                JobName jobName = new JobName(jobNameStr, null);

                if (printService.isAttributeValueSupported(jobName, docFlavor, attributeSet))
                    attributeSet.add(jobName);

                return jobNameStr;
            }
            // JobName attribute set explicitly
            else
                return attr.toString();
        }

        return DEFAULT_PRINT_JOB_NAME;
    }

    // Builds the Paper from the printer's default page, adjusting its size and imageable area
    // from the Media and MediaPrintableArea attributes.
    protected Paper getPaper(PrintService printService) throws PrinterException {

        // Get Paper's default size
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setPrintService(printService);
        Paper paper = printerJob.defaultPage().getPaper();
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());

        // Get Media attribute.
        Media myMedia = (attributeSet != null) ? (Media) attributeSet.get(Media.class) : null;

        if (myMedia != null) {

            // Check if Media is supported by printer
            Media[] media = getSupportedMedia(printerJob);

            int mediaIndex = -1;
            if (media != null) {
                for (int i=0; i<media.length; i++) {
                    if (myMedia.equals(media[i])) {
                        mediaIndex = i;
                        break;
                    }
                }
            }

            // Unsupported media is an error only under fidelity; otherwise it is ignored and the
            // default page kept.
            if (mediaIndex == -1) {
                // If Fidelity.FIDELITY_TRUE, throw an exception when Media isn't supported by printer
                if (fidelity)
                    throw new CFPrintRequestAttributeException(Media.class.getName(), printerJob.getPrintService().getName());
                else
                    myMedia = null;
            }

            // Set the Paper's size and imageable area based on MediaSizeName and MediaPrintableArea.
            if (myMedia instanceof MediaSizeName) {

                MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName)myMedia);

                if (mediaSize != null) {
                    float[] paperSize = mediaSize.getSize(MediaSize.INCH); // value in inches

                    // Get MediaPrintableArea and create an imageableArea
                    MediaPrintableArea[] printableArea = getSupportedMediaPrintableArea(printerJob.getPrintService());
                    float[] printArea;

                    // The printer's printable area is used only when the printer reports exactly
                    // one and the media was found.
                    if (printableArea != null && mediaIndex >= 0 && printableArea.length == 1) {

                        printArea = printableArea[0].getPrintableArea(MediaPrintableArea.INCH);

                        // Use the requested MediaPrintableArea if it fits within the printer's printable area
                        MediaPrintableArea myMediaPrintableArea = (MediaPrintableArea) attributeSet.get(MediaPrintableArea.class);

                        if (myMediaPrintableArea != null) {

                            float[] myPrintArea = myMediaPrintableArea.getPrintableArea(MediaPrintableArea.INCH);

                            // The requested area is taken only if it lies wholly inside the
                            // printer's area. For example, a printer area of x 0.25, width 8 fits
                            // a request of x 0.5, width 7 (7.5 <= 8.25).
                            float maxX = printArea[0] + printArea[2];
                            float myMaxX = myPrintArea[0] + myPrintArea[2];
                            float maxY = printArea[1] + printArea[3];
                            float myMaxY = myPrintArea[1] + myPrintArea[3];

                            if (myPrintArea[0] >= printArea[0] &&
                                myMaxX <= maxX &&
                                myPrintArea[1] >= printArea[1] &&
                                myMaxY <= maxY) {

                                printArea[0] = myPrintArea[0];      // imageable X
                                printArea[2] = myPrintArea[2];      // imageable Width

                                printArea[1] = myPrintArea[1];      // imageable Y
                                printArea[3] = myPrintArea[3];      // imageable Height
                            }
                        }
                    } else {                                        // create a default imageable area
                        // This fallback covers the whole media in inches, like the paths above, as
                        // all of them are multiplied by 72 below.
                        printArea = new float[] { 0, 0, paperSize[0], paperSize[1] };
                    }

                    // In the Paper class, one point is 1/72 of an inch
                    paper.setSize(paperSize[0] * 72, paperSize[1] * 72);

                    paper.setImageableArea(printArea[0] * 72, printArea[1] * 72, printArea[2] * 72, printArea[3] * 72);
                }
            }
            else if (myMedia instanceof MediaName) {
                // Nothing to adjust for a MediaName
            }
            else if (myMedia instanceof MediaTray) {
                // Nothing to adjust for a MediaTray
            }
        }

        return paper;
    }

    /**
     * A media name is matched to the printer's supported values by their toString form. With no
     * match it is silently skipped unless fidelity is on; then the error lists every value
     * checked.
     */
    protected void setMedia(PrintService printService, String media) throws CFPrintException {

        if (media != null) {

            Object obj = printService.getSupportedAttributeValues(Media.class, docFlavor, attributeSet);
            Array mediaStrings = new Array(1);

            if (obj != null && obj instanceof Media[]) {

                Media[] mediaList =(Media[])obj;

                for (int i = 0; i < mediaList.length; i++) {
                    mediaStrings.add(mediaList[i].toString());
                    if (mediaList[i].toString().equals(media)) {
                        attributeSet.add(mediaList[i]);
                        return;
                    }
                }
            }

            if (fidelity)
                throw new CFPrintInvalidMediaException(printService.getName(), media, Array.ArrayToList(mediaStrings,","));
        }
    }

    // Returns a Media array or null
    Media[] getSupportedMedia(PrinterJob printJob) {

        Object obj = printJob.getPrintService().getSupportedAttributeValues(Media.class, docFlavor, null);

        return (obj instanceof Media[]) ? (Media[])obj : null;
    }

    // Returns a MediaPrintableArea array or null
    MediaPrintableArea[] getSupportedMediaPrintableArea(PrintService service) {

        Object obj = service.getSupportedAttributeValues(MediaPrintableArea.class, docFlavor, attributeSet);

        return (obj instanceof MediaPrintableArea[]) ? (MediaPrintableArea[])obj : null;
    }

    public PrintRequestAttributeSet getAttributeSet() {
        return attributeSet;
    }

    public void setAttributeSet(PrintRequestAttributeSet attributeSet) {
        this.attributeSet = attributeSet;
    }

    public DocFlavor getDocFlavor() {
        return docFlavor;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }


    ///// EXCEPTION CLASSES ////

    public class NoDefaultPrinterException extends CFPrintException {}

    public class PrinterUnavailableException extends CFPrintException {
        public String printer;
        public String printerList;

        public PrinterUnavailableException(String printer, String printerList) {
            this.printer = printer;
            this.printerList = printerList;
        }
    }

    public class CFPrintInvalidMediaException extends CFPrintException {
        public String printer;
        public String invalidMedia;
        public String validMediaStrings;

        public CFPrintInvalidMediaException(String printer, String invalidMedia, String validMediaStrings) {
            this.printer = printer;
            this.invalidMedia = invalidMedia;
            this.validMediaStrings = validMediaStrings;
        }
    }

    public class CFPrintRequestAttributeException extends CFPrintException {
        public String attr;
        public String printer;

        public CFPrintRequestAttributeException(String attr, String printer) {
            this.attr = attr;
            this.printer = printer;
        }
    }

    public class CFPrintInvalidPageNumberException extends CFPrintException {
        public String page;
        public String total;

        public CFPrintInvalidPageNumberException(String page, String total) {
            this.page = page;
            this.total = total;
        }
    }

    public class CFPrintInvalidPageRangeException extends CFPrintException {
        public String range;
        public String total;

        public CFPrintInvalidPageRangeException(String range, String total) {
            this.range = range;
            this.total = total;
        }
    }

    public class CFPrintSecurityAuthorizationException extends CFPrintException {
        public String permission;

        CFPrintSecurityAuthorizationException(String perm) {
            permission = perm;
        }
    }

    /**
     * Listens to one print job so the caller can block in waitForDone until a final event
     * (completed, canceled, failed or no more events) arrives.
     */
    class PrintJobWatcher extends PrintJobAdapter {

        private boolean done = false;
        int lastEvent = 0;
        private String printer;
        private String jobName;
        private int totalPages;

        PrintJobWatcher(DocPrintJob docPrintJob, String jobName, int totalPages) {

            this.jobName = jobName;
            this.printer = docPrintJob.getPrintService().getName();
            this.totalPages = totalPages;

            docPrintJob.addPrintJobListener(this);

            logger.info(RB.getString(this, "cfprint.PrintJobStart", printer, jobName));
        }

        // The data transfer completed event; logs the total page count
        public void printDataTransferCompleted(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            logger.info(RB.getString(this, "cfprint.PrintJobDataTransferCompleted", printer, jobName, String.valueOf(totalPages)));
        }

        // The job canceled by user event
        public void printJobCanceled(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            logger.info(RB.getString(this, "cfprint.PrintJobCanceled", printer, jobName));
            allDone();
        }

        // The job completed successfully event
        public void printJobCompleted(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            logger.info(RB.getString(this, "cfprint.PrintJobCompleted", printer, jobName));
            allDone();
        }

        // The job failed to complete event
        public void printJobFailed(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            logger.error(RB.getString(this, "cfprint.PrintJobFailed", printer, jobName));
            allDone();
        }

        /* If no event was received before, or debug logging is on, log an INFO message saying that
         * no more job events will be received.
         */
        public void printJobNoMoreEvents(PrintJobEvent pje) {

            // The no-more-events event does not update lastEvent, so 0 here means this is the
            // first event of the job.
            if (lastEvent == 0 || logger.isDebugEnabled())
                logger.info(RB.getString(this, "cfprint.PrintJobNoMoreEvents", printer, jobName));

            allDone();
        }

        // The job requires attention event
        public void printJobRequiresAttention(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            logger.error(RB.getString(this, "cfprint.PrintJobRequiresAttention", printer));
        }

        /**
         * Runs on the print service's event thread; the monitor makes the flag visible to the
         * waiting thread.
         */
        void allDone() {
            synchronized (this) {
                done = true;
                notify();
            }
        }

        /**
         * The loop guards against spurious wakeups. An interrupt ends the wait early without
         * restoring the interrupt flag.
         */
        public synchronized void waitForDone() {
            try {
                while (!done) {
                    wait();
                }
            } catch (InterruptedException e) {}
        }
    }
}
