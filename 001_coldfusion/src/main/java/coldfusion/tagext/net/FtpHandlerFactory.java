package coldfusion.tagext.net;

import coldfusion.runtime.NeoPageContext;

/**
 * Creates the connection handler (FTP or SFTP) that a cfftp tag asks for. A handler takes up the
 * open connection that the page keeps under the tag's connection name.
 */
public class FtpHandlerFactory {

    public FtpInterface createFtpHandler(FtpTag tag, NeoPageContext pageContext) {
        // Each call makes a new handler, which takes up any connection cached under the tag's
        // name.
        return tag.isSecure() ? new SftpHandler(tag, pageContext) : new FtpClientHandler(tag, pageContext);
    }
}
