package com.dorrinia.workspace.billing;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * A callout of the billing system without its key updates no tenant.
 */
public class MirilioCalloutServletTest {

    private int status;
    private final StringWriter body = new StringWriter();

    @Test
    public void calloutWithoutKeyIsForbidden() throws Exception {
        // no environment or licence provider: reaching the tenant would fail
        new MirilioCalloutServlet().doGet(request(Collections.singletonMap("tenant_id", "acme")), response());

        assertEquals(HttpServletResponse.SC_FORBIDDEN, status);
        assertEquals("Secret key failed", body.toString().trim());
    }

    private HttpServletRequest request(final Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getContentLength")) {
                            return -1;
                        } else if (method.getName().equals("getParameterNames")) {
                            return Collections.enumeration(params.keySet());
                        } else if (method.getName().equals("getParameter")) {
                            return params.get(args[0]);
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getWriter")) {
                            return new PrintWriter(body);
                        } else if (method.getName().equals("setStatus")) {
                            status = (Integer) args[0];
                            return null;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
