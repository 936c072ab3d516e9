/*
 * Checks that Record answers a timed-out watch request. It must write a JSON result with an empty
 * list of changes and complete the async context. The request, response and async context are
 * proxies built by fake. They route calls by method name to lambdas that keep attributes in a map,
 * write the body to a StringWriter and record the call to complete.
 */
package com.dorrinia.workspace.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.Test;

public class RecordTest {

    @Test
    public void timedOutWatchIsAnsweredWithNoChangesAndCompleted() throws Exception {
        // Stands in for request attributes, so a value Record sets can be read back through
        // getAttribute.
        final Map<String, Object> attributes = new HashMap<>();
        final StringWriter body = new StringWriter();
        // A one-element array, so the lambda can record the call to complete.
        final boolean[] completed = new boolean[1];
        final HttpServletRequest request = fake(HttpServletRequest.class, (m, args) -> {
            if (m.equals("getAttribute")) {
                return attributes.get(args[0]);
            } else if (m.equals("setAttribute")) {
                attributes.put((String) args[0], args[1]);
            }
            return null;
        });
        // Kept in a variable so it can be flushed before the body is parsed.
        final PrintWriter writer = new PrintWriter(body);
        final HttpServletResponse response = fake(HttpServletResponse.class, (m, args) -> m.equals("getWriter") ? writer : null);
        AsyncContext context = fake(AsyncContext.class, (m, args) -> {
            if (m.equals("complete")) {
                completed[0] = true;
            }
            // The context gives back the fake request and response, and null for anything else.
            return m.equals("getRequest") ? request : m.equals("getResponse") ? response : null;
        });

        new Record().onTimeout(new AsyncEvent(context, request, response));

        // Flushed so everything printed through the writer reaches the StringWriter.
        writer.flush();
        // The body must parse as JSON with result.changes present and holding zero entries.
        assertEquals(0, new JSONObject(body.toString()).getJSONObject("result").getJSONArray(WatcherUtil.CHANGES).length());
        assertTrue(completed[0]);
    }

    /**
     * Receives only the method name, so overloads of one name get the same answer.
     */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * Every call on the proxy goes to answer by method name. A null answer for a method with a
     * primitive return type would fail when unboxed.
     */
    private static <T> T fake(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> answer.answer(m.getName(), args)));
    }
}
