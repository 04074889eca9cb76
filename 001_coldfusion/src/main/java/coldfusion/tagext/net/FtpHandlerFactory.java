package coldfusion.tagext.net;

import coldfusion.runtime.NeoPageContext;

/**
 * Creates the connection handler (FTP or SFTP) that a cfftp tag asks for.
 */
public class FtpHandlerFactory {

    public FtpInterface createFtpHandler(FtpTag tag, NeoPageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }
}
