package com.mirilio.zilla.util;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a null value as an empty string, so the pages show an empty field instead of "null".
 */
public class NullSerializer extends JsonSerializer<Object> {

	@Override
	public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// The value is ignored, so a reader of the JSON can't tell a null from a real empty
		// string.
		jgen.writeString("");
	}
}
