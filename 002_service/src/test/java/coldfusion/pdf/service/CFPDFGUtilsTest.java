package coldfusion.pdf.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The PDF service's init and terminate messages and its process id. */
public class CFPDFGUtilsTest {

    @Test
    public void buildsTheServiceMessages() {
        CFPDFGServiceManagerSettings settings = new CFPDFGServiceManagerSettings();
        settings.setUserFontPath("a'b&c");
        settings.setSystemFontPath("/usr/share/fonts");
        // Setting values are escaped for a single-quoted attribute: ' becomes &apos; and & becomes
        // &amp;. The unset font path adds nothing.
        assertEquals("<PDFConversion><PDFOperation name='InitialisePDF'><Setting name='customerFont' value='a&apos;b&amp;c'/>"
                + "<Setting name='SystemFont' value='/usr/share/fonts'/></PDFOperation></PDFConversion>", CFPDFGUtils.buildInitPDFServiceRequest(settings));
        assertEquals("<PDFConversion><PDFOperation name='InitialisePDF'></PDFOperation></PDFConversion>",
                CFPDFGUtils.buildInitPDFServiceRequest(new CFPDFGServiceManagerSettings()));
        assertEquals("<PDFConversion><PDFOperation name='Terminate'></PDFOperation></PDFConversion>", CFPDFGUtils.buildTerminateRequest());
        // The pid is that of this JVM.
        assertEquals(ProcessHandle.current().pid(), CFPDFGUtils.getPID());
    }
}
