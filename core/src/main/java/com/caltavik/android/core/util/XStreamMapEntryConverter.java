/*
 * XStream converter for any Map. marshal writes each entry as a child element named by the key's
 * toString, with the value's toString as its text, and unmarshal reads each child back into a new
 * HashMap of name to text. Whatever Map type was written, reading gives a HashMap of strings in no
 * set order.
 */
package com.caltavik.android.core.util;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between a Map and one child element per entry, named by the key and holding the value
 * as text: {directory=v2/} is &lt;directory&gt;v2/&lt;/directory&gt;.
 */
public class XStreamMapEntryConverter implements Converter {

    /**
     * The Converter interface declares canConvert with a raw Class, so the override keeps it raw.
     */
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        return Map.class.isAssignableFrom(type);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
            writer.startNode(entry.getKey().toString());
            // A null value writes an empty element, so null and an empty string look the same in
            // the XML.
            if (entry.getValue() != null) {
                writer.setValue(entry.getValue().toString());
            }
            writer.endNode();
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Map<String, String> map = new HashMap<String, String>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // A repeated element name overwrites the earlier entry, so the last one read wins.
            map.put(reader.getNodeName(), reader.getValue());
            reader.moveUp();
        }
        return map;
    }
}
