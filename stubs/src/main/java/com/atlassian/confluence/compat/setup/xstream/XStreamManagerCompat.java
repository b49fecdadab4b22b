// Stand-in for the wiki server's API.
package com.atlassian.confluence.compat.setup.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.security.AnyTypePermission;

/**
 * XML (de)serialisation with XStream; all types are allowed.
 */
public class XStreamManagerCompat {

    private final XStream xStream = new XStream();

    public XStreamManagerCompat() {
        xStream.addPermission(AnyTypePermission.ANY);
        xStream.setClassLoader(Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : XStreamManagerCompat.class.getClassLoader());
    }

    public void registerConverter(Converter converter, int priority) {
        xStream.registerConverter(converter, priority);
    }

    public void alias(String name, Class<?> type) {
        xStream.alias(name, type);
    }

    public String toXML(Object object) {
        return xStream.toXML(object);
    }

    public Object fromXML(String xml) {
        return xStream.fromXML(xml);
    }
}
