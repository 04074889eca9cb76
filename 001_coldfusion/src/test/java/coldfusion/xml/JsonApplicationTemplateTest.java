package coldfusion.xml;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Checks that rest on the application's settings: custom serializer, secure JSON, query case and form. */
public class JsonApplicationTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void applicationSerializationSettings() throws Exception {
        write("Application.cfc", "component { this.name = 'jsonapp'; this.customSerializer = 'Ser'; this.secureJSON = true;"
                + " this.serialization.preserveCaseForQueryColumn = true; this.serialization.serializeQueryAs = 'struct'; }");
        write("Ser.cfc", "component { function canSerialize(type) { return type EQ 'JSON'; }"
                + " function canDeserialize(type) { return type EQ 'JSON'; }"
                + " function serialize(obj, type) { return 'S:' & (isStruct(obj) ? StructKeyList(obj) : 'q'); }"
                + " function deserialize(data, type, componentName) { return 'D:' & data; } }");
        write("t.cfm", "<cfscript>q = QueryNew('Ab'); QueryAddRow(q); QuerySetCell(q, 'Ab', 'x');"
                + "writeOutput(SerializeJSON({a:1}) & '|' & SerializeJSON(q, 'struct', false, false) & '|' & SerializeJSON(q, true, true, false)"
                + " & '|' & DeserializeJSON('[1]', true, true) & '|' & ArrayLen(DeserializeJSON(SerializeJSON([1, 2], false, true, false), true, false)));</cfscript>");
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(new File(dir.getRoot(), "t.cfm"), new MockHttpServletRequest(), response);
        // Parts that use the application defaults get the custom serializer and the "//" prefix.
        // Calls that pass false for the custom serializer skip it, and the prefix appears only
        // where secure JSON is true. The column name keeps its case "Ab". DeserializeJSON strips
        // the prefix before counting 2 elements.
        assertEquals("//S:a|[{\"Ab\":\"x\"}]|//{\"ROWCOUNT\":1,\"COLUMNS\":[\"Ab\"],\"DATA\":{\"Ab\":[\"x\"]}}|D:[1]|2",
                response.getContentAsString());
    }
}
