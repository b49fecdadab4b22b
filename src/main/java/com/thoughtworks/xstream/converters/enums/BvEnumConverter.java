package com.thoughtworks.xstream.converters.enums;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * The plug-in's enum converter: reads values written in any case or with surrounding blanks, and
 * reads an unknown or empty value as null instead of failing the whole document.
 */
public class BvEnumConverter extends EnumConverter {

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Class type = context.getRequiredType();
        if (type.getSuperclass() != Enum.class && type.getSuperclass() != null && type.getSuperclass().isEnum()) {
            // an enum constant with a body is a subclass of its enum
            type = type.getSuperclass();
        }
        String value = reader.getValue().trim();
        for (Object constant : type.getEnumConstants()) {
            if (((Enum) constant).name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
