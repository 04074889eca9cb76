package coldfusion.image;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Images from a template, each written file read back here. */
public class ImageTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String back(String name, int x, int y) throws Exception {
        BufferedImage img = ImageIO.read(new File(dir.getRoot(), name));
        // Alpha is masked off. toHexString drops leading zeros, so blue reads "ff" and red reads
        // "ff0000".
        return img.getWidth() + "x" + img.getHeight() + " " + Integer.toHexString(img.getRGB(x, y) & 0xFFFFFF);
    }

    @Test
    public void imageFunctionsFromATemplate() throws Exception {
        String cmyk = new File(getClass().getResource("cmyk-exif.jpg").toURI()).getPath();
        File f = dir.newFile("t.cfm");
        // Relative file names land beside the template, in the same folder that back() reads from.
        Files.write(f.toPath(), ("<cfset img = ImageNew('',10,20,'rgb','red')><cfset ImageWrite(img,'new.png')>"
                + "<cfset ImageResize(img,5,'')><cfset ImageRotate(img,90)><cfset ImageSetDrawingColor(img,'blue')>"
                + "<cfset ImageDrawLine(img,0,2,9,2)><cfset ImageWrite(img,'out.png')><cfset b = ImageRead('out.png')>"
                + "<cfset c = ImageRead('" + cmyk + "')><cfset ImageWrite(c,'cmyk.png')>"
                + "<cfset ImageWrite(ImageCreateCaptcha(40,120,'ab12'),'cap.png')><cfoutput>#IsImageFile('out.png')#"
                + "|#ImageGetWidth(b)#x#ImageGetHeight(b)#|#ImageGetEXIFTag(c,'make')#"
                + "|#ImageInfo(c).colormodel.colorspace CONTAINS 'RGB'#|</cfoutput><cftry>"
                + "<cfset ImageRead('nothere.png')><cfcatch><cfoutput>#cfcatch.message CONTAINS 'nothere.png'#"
                + "</cfoutput></cfcatch></cftry>").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // The final YES comes from cfcatch: the missing file's message names it.
        assertEquals("YES|10x5|TestCam|YES|YES", response.getContentAsString());
        assertEquals("10x20 ff0000", back("new.png", 3, 7));
        // The blue line is drawn at y=2, and row 4 keeps the red background.
        assertEquals("10x5 ff", back("out.png", 5, 2));
        assertEquals("10x5 ff0000", back("out.png", 5, 4));
        // Only the 8x6 size of the converted CMYK image is checked.
        assertEquals("8x6", back("cmyk.png", 0, 0).substring(0, 3));
        // ImageCreateCaptcha takes the height first, so 40,120 gives a 120x40 image.
        assertEquals("120x40", back("cap.png", 0, 0).substring(0, 6));
    }
}
