// Stand-in for the framework's data-type registry: the built-in column types and the user-defined types (UDTs) of <server.home>/conf/udt.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.parser.ParserUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * A UDT file is any *.xml in &lt;server.home&gt;/conf/udt:
 * <pre>
 * &lt;data-types&gt;
 *   &lt;data-type name="EMAIL" base-type="CHAR"/&gt;
 * &lt;/data-types&gt;
 * </pre>
 * A dictionary column may use a built-in type or a loaded UDT; the UDT's base type is a built-in one.
 */
public class DataTypeManager {

    private static final List<String> BUILT_IN = Arrays.asList("CHAR", "NCHAR", "SCHAR", "INTEGER", "BIGINT", "TINYINT",
            "BOOLEAN", "FLOAT", "DOUBLE", "DECIMAL", "DATE", "TIME", "DATETIME", "TIMESTAMP", "BLOB", "SBLOB");

    private static final Map<String, String> UDTS = new ConcurrentHashMap<String, String>();

    public static void initialize() throws MetaDataException {
        File[] files = new File(System.getProperty("server.home"), "conf" + File.separator + "udt").listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                Element root = DataDictionaryParser.getDocument(file.toURI().toURL()).getDocumentElement();
                for (Element type : ParserUtil.getChildElements(root, "data-type")) {
                    String name = ParserUtil.getAttribute(type, "name");
                    String baseType = ParserUtil.getAttribute(type, "base-type");
                    if (name == null || !BUILT_IN.contains(baseType)) {
                        throw new MetaDataException("data-type " + name + " in " + file + " needs a name and a built-in base-type, not " + baseType);
                    }
                    UDTS.put(name, baseType);
                }
            } catch (MetaDataException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new MetaDataException("Cannot read the data types of " + file + ": " + ex.getMessage(), ex);
            }
        }
    }

    public static boolean isDataTypeSupported(String dataType) {
        return BUILT_IN.contains(dataType) || UDTS.containsKey(dataType);
    }

    /** The built-in type a column of this type is stored as; the type itself when it is built in. */
    public static String getBaseType(String dataType) {
        return UDTS.getOrDefault(dataType, dataType);
    }
}
