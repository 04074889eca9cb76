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

/** Closure checks: the struct, array and list functions that take a closure or a UDF. */
public class ClosureTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void closuresAndUdfsFromATemplate() throws Exception {
        // Named UDFs (dbl, desc) are passed where closures go, alongside inline closures.
        File f = dir.newFile("t.cfm");
        Files.write(f.toPath(), ("<cfscript>function dbl(x) { return x * 2; } function desc(a, b) { return b - a; }"
                + "s = {a:1, b:2, c:3}; a = [3,1,2]; ArraySort(a, desc); m = StructMap(s, function(k, v) { return v * 10; });"
                + "writeOutput(ArrayToList(a) & '|' & ArrayToList(ArrayMap(a, dbl)) & '|' & m.a & m.c"
                + " & '|' & StructKeyList(StructFilter(s, function(k, v) { return v GT 1; }))"
                + " & '|' & StructReduce(s, function(acc, k, v) { return acc + v; }, 0)"
                + " & '|' & ArrayToList(StructSort(s, function(x, y) { return y - x; }))"
                + " & '|' & ListMap('1;2', dbl, ';') & '|' & ListFilter('1,2,3,4', function(v) { return v MOD 2 EQ 0; })"
                + " & '|' & ListReduce('1,2,3', function(acc, v) { return (isDefined('acc') ? acc : 10) + v; })"
                + " & '|' & ListSort('3,1,2', desc));</cfscript>").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // desc turns [3,1,2] into 3,2,1, and dbl maps that to 6,4,2. m.a & m.c gives 10 and 30 as
        // "1030". The filter keeps b,c, and the reduce gives 0+1+2+3 = 6. StructSort returns the
        // keys by value, descending: c,b,a. ListMap keeps the ";" delimiter. ListReduce has no
        // initial value, so acc is undefined on the first call: 10+1+2+3 = 16.
        assertEquals("3,2,1|6,4,2|1030|b,c|6|c,b,a|2;4|2,4|16|3,2,1", response.getContentAsString());
    }

    @Test
    public void functionExpressionsInTags() throws Exception {
        File f = dir.newFile("t.cfm");
        Files.write(f.toPath(), ("<cfset f = function(x) { return x > 1 ? x * 2 : 0; }>"
                + "<cfset r = ArrayMap([1,2,3], function(v) { return v * v; })><cfoutput>#f(4)# #ArrayToList(r)#</cfoutput>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // 4 > 1, so f(4) is 8; the squares are 1,4,9.
        assertEquals("8 1,4,9", response.getContentAsString());
    }
}
