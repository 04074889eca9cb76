package coldfusion.document.webkit;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the temp HTML pages that PDFgRequestUtil writes to the PDF generation service:
 * /CFPDFServiceFileServlet/_cf_pdf/PDFFILE_n.html from the temp folder; any other path is 404.
 */
public class CFPDFServiceFileServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        String prefix = "/_cf_pdf/" + PDFgRequestUtil.PDFFILE;
        File page = null;
        // After the prefix, only an optional minus, digits and the HTML suffix are accepted, so
        // the request cannot name a further path segment.
        if (path != null && path.startsWith(prefix) && path.substring(prefix.length()).matches("-?\\d+" + "\\" + PDFgRequestUtil.HTML)) {
            // The file name is the path without "/_cf_pdf/", looked up in the webkit folder of the
            // temp cache directory.
            page = new File(new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), PDFgRequestUtil.TEMP_WEBKIT_FOLDER),
                    path.substring("/_cf_pdf/".length()));
        }
        // A missing file gets the same 404 as a refused path.
        if (page == null || !page.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("text/html; charset=UTF-8");
        // The whole file is read into memory and sent as UTF-8 HTML, whatever its bytes are.
        response.getOutputStream().write(Files.readAllBytes(page.toPath()));
    }
}
