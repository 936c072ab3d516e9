/*
 * Turns one wrapped object into a JSON string with a Jackson ObjectMapper and hands null values to
 * NullSerializer. Any failure while writing is rethrown as JsonException.
 */
package com.dorrinia.zilla.util;

import com.mirilio.zilla.util.NullSerializer;

import java.io.StringWriter;
import java.io.Writer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ser.StdSerializerProvider;

public class JsonResponse {
    
    protected Object response = null;

    public JsonResponse(Object response)  {
        this.response = response;
    }

    public String getJSON() throws JsonException {
        final Writer strWriter = new StringWriter();
        try {
            final ObjectMapper mapper = new ObjectMapper();

            final StdSerializerProvider sp = new StdSerializerProvider();
            // Null values inside the response object are written by NullSerializer rather than by
            // Jackson's default null handling. A new mapper and provider are built on every call.
            sp.setNullValueSerializer(new NullSerializer());

            mapper.setSerializerProvider(sp);

            // A null response writes nothing, so getJSON returns an empty string rather than the
            // text null.
            if (null != this.response) {
                mapper.writeValue( strWriter, this.response );
            }

            strWriter.flush();
            strWriter.close();
           
        } catch ( Exception e ) {
            // Every failure, checked or not, is wrapped with the same message, and the original
            // stays available as the cause.
            throw new JsonException("Error generating JSON response for Self-Servicing", e);
        }

        return strWriter.toString();

    }
}
