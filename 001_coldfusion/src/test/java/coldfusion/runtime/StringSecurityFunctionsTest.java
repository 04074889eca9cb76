package coldfusion.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;

import org.junit.Test;

/** The string, regex, encoding, hashing, encryption and validation functions, called on a page as templates call them. */
public class StringSecurityFunctionsTest {

    /**
     * An empty anonymous subclass gives access to the instance methods. pageContext is never set
     * here.
     */
    private final CFPage page = new CFPage() {
    };

    @Test
    public void functionsOfAPage() throws Exception {
        assertEquals("axcaxc", CFPage.Replace("abcabc", "b", "x", "ALL"));
        assertEquals("axcabc", CFPage.Replace("abcabc", "b", "x"));
        assertEquals("ab", CFPage.REReplace("a1b2", "[0-9]", "", "ALL"));
        // With true, the result is a struct of arrays with keys that ignore case. "bb" is found at
        // position 2 with length 2.
        java.util.Map found = (java.util.Map) page.REFind("b+", "abbc", 1, true);
        assertEquals("[2]", found.get("pos").toString());
        assertEquals("[2]", found.get("LEN").toString());
        assertEquals("&lt;a&gt;", CFPage.HTMLEditFormat("<a>"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CFPage.Hash("abc", "MD5", "UTF-8"));
        String key = page.GenerateSecretKey("AES");
        String secret = page.Encrypt("round trip", key, "AES", "Base64");
        assertEquals("round trip", CFPage.Decrypt(secret, key, "AES", "Base64"));
        assertEquals("&lt;", CFPage.EncodeForHTML("<"));
        assertTrue(page.IsValid("email", "a@b.c"));
        // The range type checks 5 against min 1 and max 3.
        assertFalse(page.IsValid("range", "5", 1, 3));
        try {
            // Mid is one-based, so a start of 0 is rejected as argument 2.
            CFPage.Mid("abc", 0, 1);
            fail();
        } catch (InvalidFunctionArgException e) {
            assertEquals(2, e.argNumber);
        }
    }

    @Test
    public void regexBackReferencesCaseAndScope() {
        // \\2 and \\1 insert the captured groups in swapped order.
        assertEquals("smith, john", CFPage.REReplace("john smith", "(\\w+) (\\w+)", "\\2, \\1"));
        assertEquals("xBx", CFPage.REReplaceNoCase("aBa", "A", "x", "ALL"));
        assertEquals("[1, 22]", CFPage.REMatch("[0-9]+", "a1b22").toString());
        assertEquals("a\\.b", CFPage.REEscape("a.b"));
        try {
            // A scope other than ONE or ALL is rejected as argument 4.
            CFPage.Replace("a", "a", "b", "SOME");
            fail();
        } catch (InvalidFunctionArgException e) {
            assertEquals(4, e.argNumber);
        }
    }

    @Test
    public void formattingAndUrlEncoding() {
        Struct s = new Struct();
        s.put("K", "it's");
        Array a = new Array();
        a.add(s);
        // ToScript lowercases struct keys and escapes the apostrophe for a JavaScript string.
        assertEquals("v = new Array();\nv[0] = new Object();\nv[0][\"k\"] = \"it\\'s\";\n", CFPage.ToScript(a, "v"));
        // A single line break becomes a space, and a blank line becomes <P>.
        assertEquals("a b\n<P>\nc", CFPage.ParagraphFormat("a\r\nb\n\nc"));
        // With true, the newline is escaped as &#xa;.
        assertEquals("&lt;&apos;&#xa;", CFPage.XMLFormat("<'\n", true));
        // Encoding writes a space as %20 and é as its two UTF-8 bytes. Decoding also accepts + for
        // a space.
        assertEquals("a%20b%26%C3%A9", CFPage.URLEncodedFormat("a b&\u00e9", "UTF-8"));
        assertEquals("a b&\u00e9", CFPage.URLDecode("a+b%26%C3%A9", "UTF-8"));
        try {
            CFPage.URLDecode("a", "no-such-charset");
            fail();
        } catch (Encryptor.InvalidCharacterEncodingException expected) {
        }
    }

    @Test
    public void argumentErrorsNameWhatIsExpected() {
        try {
            CFPage.Sqr(-1);
            fail();
        } catch (InvalidFunctionArgException e) {
            assertEquals("a non-negative real number", e.expected);
        }
        try {
            CFPage.Chr(-1);
            fail();
        } catch (InvalidFunctionArgException e) {
            assertEquals("a non-negative integer", e.expected);
        }
    }

    @Test
    public void cipherModesEncodingsAndUnknownAlgorithms() throws Exception {
        String key = page.GenerateSecretKey("DESEDE");
        // Decrypt is given no IV, so the round trip relies on what Encrypt puts into its output.
        String cbc = CFPage.Encrypt("text", key, "DESEDE/CBC/PKCS5Padding", "Hex", null);
        assertEquals("text", CFPage.Decrypt(cbc, key, "DESEDE/CBC/PKCS5Padding", "Hex"));
        byte[] bytes = { 0, 1, (byte) 255 };
        // The bytes 0 and 255 check both ends of the byte range through UU encoding.
        assertArrayEquals(bytes, CFPage.BinaryDecode(CFPage.BinaryEncode(bytes, "UU"), "UU"));
        try {
            page.Encrypt("text", key);
            fail("CFMX_COMPAT is not available here");
        } catch (ApplicationException expected) {
        }
        // The same seed with the same algorithm must give the same number.
        assertEquals(page.Randomize(7, "SHA1PRNG"), page.Randomize(7, "SHA1PRNG"), 0);
    }

    @Test
    public void passwordBasedEncryptionWithTheDefaultIterationCount() {
        // With PBE, the plain string "password" serves as the key, and no iteration count is
        // given.
        String secret = page.Encrypt("text", "password", "PBEWithMD5AndDES", "Base64");
        assertEquals("text", CFPage.Decrypt(secret, "password", "PBEWithMD5AndDES", "Base64"));
    }

    @Test
    public void validationTypes() {
        // 4111 1111 1111 1111 passes the card checksum and ...1112 fails. 2024 is a leap year, so
        // 02/29 is valid and 02/30 is not.
        String[][] yes = { { "uuid", page.CreateUUID() }, { "guid", page.CreateGUID() }, { "integer", "-12" }, { "creditcard", "4111 1111 1111 1111" },
                { "usdate", "02/29/2024" }, { "zipcode", "12345-6789" }, { "url", "http://[::1]:8080/a" } };
        String[][] no = { { "integer", "1.5" }, { "creditcard", "4111 1111 1111 1112" }, { "usdate", "02/30/2024" },
                { "email", "a@b" } };
        for (String[] c : yes)
            assertTrue(c[0] + " " + c[1], page.IsValid(c[0], c[1]));
        for (String[] c : no)
            assertFalse(c[0] + " " + c[1], page.IsValid(c[0], c[1]));
        // A Double holding a whole number counts as an integer.
        assertTrue(page.IsValid("integer", Double.valueOf(5)));
        assertTrue(page.IsValid("regex", "abc", "[a-c]+"));
        // The pattern must match the whole value, so the extra "d" fails.
        assertFalse(page.IsValid("regex", "abcd", "[a-c]+"));
        assertTrue(CFPage.IsWddx("<wddxPacket version='1.0'><header/><data><string>x</string></data></wddxPacket>"));
        assertFalse(CFPage.IsWddx("<wddxPacket version='1.0'><data><foo/></data></wddxPacket>"));
    }

    @Test
    public void safeHtmlAndCanonicalization() {
        // The script element is removed and <b> is kept.
        assertEquals("<b>hi</b>", CFPage.GetSafeHTML("<b>hi</b><script>alert(1)</script>"));
        assertFalse(CFPage.IsSafeHTML("<script>x</script>"));
        assertEquals("<b>", CFPage.Canonicalize("%3Cb%3E", true, true));
        // Double-encoded input gives "", and the extra true argument makes it throw instead.
        assertEquals("", CFPage.Canonicalize("%253Cb", true, true));
        try {
            CFPage.Canonicalize("%253Cb", true, true, true);
            fail();
        } catch (coldfusion.security.ESAPIUtils.EncodingUtilException expected) {
        }
    }
}
