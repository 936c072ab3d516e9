package com.dorrinia.workspace.directory;

import org.apache.commons.beanutils.Converter;

/**
 * String converter for BeanUtils that also handles enums. ConvertUtils asks the String converter
 * both to turn any value into text (describe) and to turn text into a type it has no converter
 * for (populate), e.g. a stored "activedirectory" into DirectoryServiceConfig.Type.
 */
public class EnumAwareConverter implements Converter {

	@Override
	public Object convert(Class type, Object value) {
		// Null gives null in both directions.
		if (value == null) {
			return null;
		}
		// Text to enum: the text must be the exact constant name, or valueOf throws
		// IllegalArgumentException.
		if (type.isEnum()) {
			return Enum.valueOf(type, value.toString());
		}
		// an enum is written by its constant name, which valueOf reads back
		if (value instanceof Enum) {
			return ((Enum) value).name();
		}
		return value.toString();
	}
}
