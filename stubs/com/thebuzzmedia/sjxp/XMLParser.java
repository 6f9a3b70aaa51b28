// Stand-in for the parser of the com.thebuzzmedia.sjxp XML library, written for this project
// from its callers. It walks the document with the JDK's StAX parser.
package com.thebuzzmedia.sjxp;

import com.thebuzzmedia.sjxp.rule.IRule;
import java.io.InputStream;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Calls each rule whose location path (for example "/osm/way/nd") equals the path of the
 * current element. ATTRIBUTE rules get each listed attribute present on the element, with the
 * index of its name in the rule's list; TAG rules are told of the element's start and end.
 */
public class XMLParser {

    private final IRule[] rules;

    public XMLParser(IRule... rules) {
        this.rules = rules;
    }

    /** Parses the whole stream; XML errors are thrown as a RuntimeException. */
    public void parse(InputStream in) {
        String path = "";
        try {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    path = path + "/" + reader.getLocalName();
                    for (IRule rule : rules) {
                        if (!rule.getLocationPath().equals(path)) {
                            continue;
                        }
                        if (rule.getType() == IRule.Type.TAG) {
                            rule.handleTag(this, true, null);
                            continue;
                        }
                        String[] names = rule.getAttributeNames();
                        for (int i = 0; i < names.length; i++) {
                            String value = reader.getAttributeValue(null, names[i]);
                            if (value != null) {
                                rule.handleParsedAttribute(this, i, value, null);
                            }
                        }
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    for (IRule rule : rules) {
                        if (rule.getType() == IRule.Type.TAG && rule.getLocationPath().equals(path)) {
                            rule.handleTag(this, false, null);
                        }
                    }
                    path = path.substring(0, path.lastIndexOf('/'));
                }
            }
            reader.close();
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }
}
