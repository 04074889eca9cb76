package coldfusion.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import coldfusion.server.RuntimeService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/** The form scope's rules: script protection, bad bodies, the post parameters limit, validation suffixes. */
public class FormScopeTest {

    private FusionContext fc;
    /**
     * Not final, because the proxy reads it on every call. A test can change it after setUp.
     */
    private int limit = 10;

    @Before
    public void setUp() {
        // limit form fields at most; script protection marks what it protects
        ServiceFactory.setRuntimeService((RuntimeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { RuntimeService.class }, (p, m, a) -> m.getName().equals("getPostParametersLimit") ? limit : null));
        // Answers every call with its first argument in brackets, so protected values show up as
        // [value].
        ServiceFactory.setSecurityService((SecurityService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { SecurityService.class }, (p, m, a) -> "[" + a[0] + "]"));
        fc = new FusionContext();
        fc.formScope = new FormScope();
        fc.application = new MockServletContext();
        fc.response = new MockHttpServletResponse();
        FusionContext.setCurrent(fc);
    }

    @After
    public void tearDown() {
        FusionContext.setCurrent(null);
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setSecurityService(null);
    }

    private int post(String body) throws Exception {
        // The content type is forced to URL-encoded so fillFormScope parses the body as form
        // fields.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/p.cfm") {
            public String getContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        request.setContent(body.getBytes("ISO-8859-1"));
        fc.request = request;
        fc.fillFormScope();
        // Stays 200 unless the form scope sets an error.
        return ((MockHttpServletResponse) fc.response).getStatus();
    }

    @Test
    public void scriptProtectionCoversRepeatedFields() throws Exception {
        fc.setScriptProtect(Arrays.asList("FORM"));
        // A repeated field is joined with commas, and each value is protected on its own:
        // "[<x>],[y]", not "[<x>,y]".
        post("a=%3Cx%3E&a=y&b=z");
        assertEquals("[<x>],[y]", fc.formScope.get("A"));
        assertEquals("[z]", fc.formScope.get("B"));
    }

    @Test
    public void badBodiesAndTooManyFieldsAreBadRequests() throws Exception {
        // "b" has no '=', which makes the whole body a bad request.
        assertEquals(400, post("a=1&b"));
        // A fresh context and response. Setting limit afterwards still works, because the proxy
        // reads the field on each call.
        setUp();
        limit = 2;
        // Three fields against a limit of 2.
        assertEquals(400, post("a=1&b=2&c=3"));
        assertEquals("The number of form fields posted exceeds the limit.", ((MockHttpServletResponse) fc.response).getErrorMessage());
    }

    @Test
    public void validationSuffixes() throws Exception {
        // an empty field fails only _required; the validation field's value is the message
        post("a=&a_integer=&b=2.5&b_float=&c=31/12/2020&c_eurodate=&d=5&d_range=MIN%3D1");
        // Validation fields are not listed in FIELDNAMES, and names come back upper-cased.
        assertEquals("A,B,C,D", fc.formScope.get("FIELDNAMES"));
        setUp();
        try {
            // A must be an integer. 12/31/2020 read day first has no month 31, so b_eurodate's
            // value "Bad B" is the message. C is outside MIN=1 MAX=3. d is "+", which decodes to a
            // blank that _required rejects.
            post("a=1.5&a_integer=&b=12/31/2020&b_eurodate=Bad+B&c=0&c_range=MIN%3D1+MAX%3D3&d=+&d_required=");
            fail();
        } catch (FormValidationException e) {
            // Compared as sets, so the order of the errors does not matter.
            assertEquals(new HashSet(Arrays.asList("The value entered in the A field (1.5) must be an integer.", "Bad B",
                    "The value entered in the C field (0) must be in the range MIN=1 MAX=3.",
                    "You must enter a value in the D field.")), new HashSet(e.errors));
        }
    }
}
