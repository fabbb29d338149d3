package arc.xml;

import static org.junit.jupiter.api.Assertions.*;

import arc.exception.LockedException;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlDocTest {

    static XmlDoc.Element parse(String xml) throws Throwable {
        XmlDoc doc = new XmlDoc();
        doc.parse(new StringReader(xml));
        return doc.root();
    }

    @Test
    void parseQueryBuildAndReadBack() throws Throwable {
        XmlDoc.Element r = parse("<response>\n  <reply type=\"result\">\n    <session id=\"42\" timeout=\"900\">s1</session>\n"
                + "    <node><port>8443</port><http>true</http></node><node><port>8080</port></node>\n"
                + "    <service>a</service><service>b</service><rate>2.5</rate>\n  </reply>\n</response>");
        assertEquals("response", r.name());
        XmlDoc.Element re = r.element("reply");
        assertNull(re.value());
        assertEquals("result", re.attribute("type").value());
        assertEquals("result", re.value("@type"));
        assertEquals("s1", r.value("reply/session"));
        assertEquals(42, r.longValue("reply/session/@id"));
        assertEquals(900, re.intValue("session/@timeout", 600));
        assertEquals(600, re.intValue("session/@lifetime", 600));
        assertEquals(8443, re.intValue("node/port"));
        assertTrue(re.booleanValue("node/http"));
        assertEquals(2, re.elements("node").size());
        assertEquals(List.of("8443", "8080"), re.values("node/port"));
        assertEquals(List.of("a", "b"), re.elements("service", e -> e.value()));
        assertEquals(2.5, re.doubleValue("rate", 0), 0);
        assertEquals("none", re.stringValue("missing", "none"));

        Date expiry = new Date(1700000000000L / 1000 * 1000);
        XmlStringWriter w = XmlWriter.Pool.get();
        w.push("task", new String[] { "id", "7", "type", "asset.get" });
        w.add("count", 3L);
        w.add("done", false);
        w.add("rate", new String[] { "unit", "second" }, 0.5);
        w.add("start", expiry);
        new LockedException("asset", "12", "bob", null, "exclusive", expiry).save(w);
        w.pop();
        String xml = w.document();
        XmlWriter.Pool.put(w);
        assertEquals("", XmlWriter.Pool.get().document());

        XmlDoc.Element te = parse(xml);
        assertEquals("asset.get", te.value("@type"));
        assertEquals(3, te.longValue("count", -1));
        assertFalse(te.booleanValue("done", true));
        assertEquals("second", te.value("rate/@unit"));
        assertEquals(expiry, te.dateValue("start"));
        assertEquals("12", te.value("object"));
        assertEquals("asset", te.value("object/@type"));
        assertNull(te.value("scope"));
        assertEquals(expiry, te.dateValue("lock/expiry"));
    }

    @Test
    void lookupsGiveNullOrTheDefaultWhenNothingMatches() throws Throwable {
        XmlDoc.Element r = parse("<a x=\"1\"><b><c>v</c></b><e/></a>");
        assertNull(r.element("c"));
        assertNull(r.element("b/@x"));
        assertNull(r.elements("b/d"));
        assertNull(r.values("e"));
        assertNull(r.value("e"));
        assertNull(r.value("b/c/@x"));
        assertNull(r.value("@y"));
        assertNull(r.attribute("y"));
        assertNull(r.dateValue("d"));
        assertNull(r.elements("z", e -> e));
        assertEquals(-1, r.longValue("z", -1));
        assertTrue(r.booleanValue("z", true));
        assertFalse(r.booleanValue("z"));
        assertThrows(Exception.class, () -> r.intValue("z"));
        assertThrows(Exception.class, () -> r.element("e").longValue());
    }

    @Test
    void writerSkipsNullAttributesAndInsertsXmlAsIs() throws Throwable {
        XmlStringWriter w = new XmlStringWriter();
        w.insertXmlHeader("1.1");
        w.push("request");
        w.push("service", new String[] { "name", "s", "session", null, "seq", "1" });
        w.setValue("<args><id>1</id></args>", false);
        w.pop();
        w.push("args");
        w.appValue("<x a=\"1\"/>");
        w.pop();
        w.add("empty", new String[] { "n", null });
        w.add("none", (String) null);
        w.pop();
        assertEquals("<?xml version=\"1.1\" encoding=\"UTF-8\"?><request><service name=\"s\" seq=\"1\"><args><id>1</id></args>"
                + "</service><args><x a=\"1\"/></args><empty/><none/></request>", w.document());
        assertEquals("1", parse(w.document()).value("service/args/id"));
        w.clear();
        w.add("a", "b");
        assertEquals("<a>b</a>", w.document());
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", XmlStringWriter.safeValue("a <b> & \"c\" 'd'"));
    }

    @Test
    void textIsEscapedAndToStringParsesBack() throws Throwable {
        String text = "a < b & \"c\" > 'd'\r\n\tend";
        XmlStringWriter w = new XmlStringWriter();
        w.push("r", new String[] { "at", text });
        w.add("v", text);
        w.pop();
        XmlDoc.Element r = parse(w.document());
        assertEquals(text, r.value("@at"));
        assertEquals(text, r.value("v"));

        XmlDoc.Element built = new XmlDoc.Element("p:root");
        built.add(new XmlDoc.Attribute("xmlns:p", "urn:x"));
        built.add(new XmlDoc.Element("v", text));
        built.add(new XmlDoc.Element("empty"));
        XmlDoc.Element back = parse(built.toString());
        assertEquals("root", back.name());
        assertEquals("p:root", back.qname());
        assertEquals(text, back.value("v"));
        assertNotNull(back.element("empty"));
        assertEquals(built.toString(), back.toString());

        XmlDoc doc = new XmlDoc();
        doc.parse(new StringReader("<?xml version=\"1.1\"?><a><![CDATA[<x>]]></a>"));
        assertEquals("<x>", doc.root().value());
        assertEquals("<a>&lt;x&gt;</a>", doc.toString());
        assertThrows(Exception.class, () -> parse("<a><b></a>"));
    }

    @Test
    void elementEditing() throws Throwable {
        XmlDoc.Element r = parse("<result><a>1</a></result>");
        r.addAll(parse("<response><b>2</b><c>3</c></response>"));
        assertEquals("<result><a>1</a><b>2</b><c>3</c></result>", r.toString());
        r.clear();
        assertEquals("<result/>", r.toString());
    }
}
