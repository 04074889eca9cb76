package com.adobe.coldfusion.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JettyConfXmlHandlerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAndRewritesTheConnectorPortWithoutFetchingTheDtd() throws Exception {
        File jetty = tmp.newFile("jetty.xml");
        // tmp.newFile has already made an empty file, so the copy must replace it.
        Files.copy(Path.of(getClass().getResource("/jetty.xml").toURI()), jetty.toPath(), StandardCopyOption.REPLACE_EXISTING);
        JettyConfXmlHandler handler = JettyConfXmlHandler.getInstance(jetty);
        assertEquals("8995", handler.getPortValue());
        handler.updatePort("8996");
        // A second getInstance reads the port back from the rewritten file.
        assertEquals("8996", JettyConfXmlHandler.getInstance(jetty).getPortValue());
    }

    @Test
    public void readsAndRewritesAPortGivenByAPropertyOnItsOwnLine() throws Exception {
        File jetty = tmp.newFile("jetty.xml");
        Files.writeString(jetty.toPath(), "<Configure class=\"org.eclipse.jetty.server.Server\">\n"
            + "  <New class=\"org.eclipse.jetty.server.ServerConnector\">\n"
            + "    <Set name=\"port\">\n"
            + "      <Property name=\"jetty.port\" default=\"5500\"/>\n"
            + "    </Set>\n"
            + "  </New>\n"
            + "</Configure>\n");
        JettyConfXmlHandler handler = JettyConfXmlHandler.getInstance(jetty);
        assertEquals("5500", handler.getPortValue());
        handler.updatePort("5600");
        assertEquals("5600", JettyConfXmlHandler.getInstance(jetty).getPortValue());
        String xml = Files.readString(jetty.toPath());
        // The port sits in the Property default, so the update must change that attribute and not
        // add text to the Set element.
        assertTrue(xml, xml.contains("default=\"5600\"") && !xml.contains(">5600"));
    }

    @Test(expected = JettyConfXmlHandler.JettyXMLException.class)
    public void aMissingFileFailsWithTheHandlersException() {
        // A missing file fails with the handler's own exception, not an I/O exception.
        JettyConfXmlHandler.getInstance(new File(tmp.getRoot(), "nothere.xml"));
    }
}
