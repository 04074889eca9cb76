package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Strings, regular expressions, encodings, hashes and validation from a template. */
public class StringSecurityTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void stringAndSecurityFunctionsFromATemplate() throws Exception {
        File f = dir.newFile("t.cfm");
        // The template file sits in the rule's folder, which is emptied after each test.
        Files.write(f.toPath(), ("<cfset r = REFind('b+','abbc',1,true)><cfset k = GenerateSecretKey('AES')><cfoutput>"
                + "#Replace('abcabc','b','x','ALL')#|#REReplace('a1b2','[0-9]','','ALL')#|#r.pos[1]#,#r.len[1]#"
                + "|#HTMLEditFormat('<a>')#|#Hash('abc','MD5')#|#Decrypt(Encrypt('s t', k, 'AES'), k, 'AES')#"
                + "|#ToBase64('hi')#|#EncodeForHTML('<')#|#IsValid('email','a@b.c')#|#IsValid('range',5,1,3)#|#Hash('hello world')#|"
                + "</cfoutput><cftry><cfset Mid('abc',0,1)><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset Encrypt('s', 'k')><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // The cfoutput ends in '|', so the Mid message follows with no separator of its own.
        assertEquals("axcaxc|ab|2,2|&lt;a&gt;|900150983CD24FB0D6963F7D28E17F72|s t|aGk=|&lt;|YES|NO|5EB63BBBE01EEED093CB22BB8F5ACDC3|"
                + "Argument 2 of function Mid is 0; it must be a positive integer."
                + "|The encryption algorithm CFMX_COMPAT is not available in this server; use another algorithm, such as AES.",
                response.getContentAsString());
    }

    /** The mistakes of strings and conversions say what was wrong. */
    @Test
    public void mistakesOfStringsAndConversionsSayWhatWasWrong() throws Exception {
        File f = dir.newFile("m.cfm");
        // Decrypt with 'Hex' encoding sends 'ZZZZ' through BinaryDecode, so the message names that
        // function and not Decrypt.
        Files.write(f.toPath(), ("<cfscript>"
                + "try { Decrypt('ZZZZ', GenerateSecretKey('AES'), 'AES', 'Hex'); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { InputBaseN('xyz', 10); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { ASin(2); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { ListQualify('a', \"'\", ',', 'some'); } catch (any e) { writeOutput(e.message & '|'); }</cfscript>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // ASin shows its argument as a double, so 2 is printed as 2.0.
        assertEquals("The value ZZZZ given to BinaryDecode is not binary data, or not valid in the binary encoding given.|"
                + "The value xyz is not a number in base 10.|The value 2.0 must be between -1 and 1.|"
                + "Parameter 4 of function ListQualify, which is now some, must be char or all.|", response.getContentAsString());
    }
}
