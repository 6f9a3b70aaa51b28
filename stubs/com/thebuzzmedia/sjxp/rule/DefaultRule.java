// Stand-in for the default rule of the com.thebuzzmedia.sjxp XML parser, written for this
// project from its callers.
package com.thebuzzmedia.sjxp.rule;

import com.thebuzzmedia.sjxp.XMLParser;

/**
 * A rule whose handlers do nothing; subclasses override the ones they need.
 */
public class DefaultRule implements IRule {

    private final Type type;

    private final String locationPath;

    private final String[] attributeNames;

    public DefaultRule(Type type, String locationPath, String... attributeNames) {
        this.type = type;
        this.locationPath = locationPath;
        this.attributeNames = attributeNames;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getLocationPath() {
        return locationPath;
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }

    @Override
    public void handleParsedAttribute(XMLParser parser, int index, String value, Object dataHolder) {
    }

    @Override
    public void handleTag(XMLParser parser, boolean isStartTag, Object dataHolder) {
    }
}
