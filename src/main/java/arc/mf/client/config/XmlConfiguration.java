/*
 * Lazily loads an XML element tree from a file, caches it, and writes it back on save. Read and
 * write failures are printed to standard error rather than thrown. A missing, unreadable, empty or
 * unparsable file yields an empty "properties" root, so callers always get an element.
 */
package arc.mf.client.config;

import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class XmlConfiguration {

    private final File _file;
    private XmlDoc.Element _configurationElement;

    public XmlConfiguration(File file) {
        _file = file;
    }

    /**
     * Reads at most once per instance. Later edits to the returned element are what save() writes.
     */
    public XmlDoc.Element rootElement() {
        if (_configurationElement == null) {
            _configurationElement = readConfiguration(_file);
        }
        return _configurationElement;
    }

    public void save() {
        writeConfiguration(_file, rootElement());
    }

    private XmlDoc.Element readConfiguration(File file) {
        try {
            if (file.canRead() && file.length() > 0) {
                return readXmlFromFile(file);
            }
        } catch (Throwable t) {
            System.err.println(
                    String.format("Failed to read configuration from file %s: %s", file, t));
        }
        return new XmlDoc.Element("properties");
    }

    public void writeConfiguration(File file, XmlDoc.Element element) {
        try {
            // Writes only when the file is absent or writable, creating missing parent directories
            // first. Otherwise it silently does nothing.
            if (!file.exists() || file.canWrite()) {
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                writeXmlToFile(file, element);
            }
        } catch (Throwable t) {
            System.err.println(
                    String.format("Failed to write configuration to file %s: %s", file, t));
        }
    }

    private XmlDoc.Element readXmlFromFile(File file) throws Throwable {
        FileInputStream input = new FileInputStream(file);
        try {
            XmlDoc doc = new XmlDoc();
            doc.parse(new InputStreamReader(input, "UTF-8"));
            return doc.root();
        } finally {
            input.close();
        }
    }

    private void writeXmlToFile(File file, XmlDoc.Element element) throws Throwable {
        RandomAccessFile outputFile = new RandomAccessFile(file, "rw");
        try {
            // Truncating first stops a shorter document from leaving trailing bytes of the old
            // content.
            outputFile.setLength(0);
            outputFile.write(element.toString().getBytes("UTF-8"));
        } finally {
            outputFile.close();
        }
    }

}
