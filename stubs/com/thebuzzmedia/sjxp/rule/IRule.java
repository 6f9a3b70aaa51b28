// Stand-in for the rule interface of the com.thebuzzmedia.sjxp XML parser, written for this
// project from its callers.
package com.thebuzzmedia.sjxp.rule;

import com.thebuzzmedia.sjxp.XMLParser;

/**
 * A rule matched by {@link XMLParser} against an element path such as "/osm/way/nd".
 */
public interface IRule {

    /** What a rule reacts to: attributes of the element, or its start and end. */
    enum Type {
        ATTRIBUTE, TAG
    }

    Type getType();

    String getLocationPath();

    String[] getAttributeNames();

    void handleParsedAttribute(XMLParser parser, int index, String value, Object dataHolder);

    void handleTag(XMLParser parser, boolean isStartTag, Object dataHolder);
}
