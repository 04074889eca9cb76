package com.adobe.coldfusion.launcher;

import static org.junit.Assert.assertEquals;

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
        Files.copy(Path.of(getClass().getResource("/jetty.xml").toURI()), jetty.toPath(), StandardCopyOption.REPLACE_EXISTING);
        JettyConfXmlHandler handler = JettyConfXmlHandler.getInstance(jetty);
        assertEquals("8995", handler.getPortValue());
        handler.updatePort("8996");
        assertEquals("8996", JettyConfXmlHandler.getInstance(jetty).getPortValue());
    }

    @Test(expected = JettyConfXmlHandler.JettyXMLException.class)
    public void aMissingFileFailsWithTheHandlersException() {
        JettyConfXmlHandler.getInstance(new File(tmp.getRoot(), "nothere.xml"));
    }
}
