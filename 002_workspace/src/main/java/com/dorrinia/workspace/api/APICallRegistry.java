package com.dorrinia.workspace.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Registry of classes implementing the API methods,
 * contains the list of those classes and also functionality to search through them
 * Uses the configuration to retrieve the list of API handlers.
 *
 */
@Singleton
public class APICallRegistry {

    private final Class<APIHandler>[] apiClassList;

    /**
     * MethodRecord - contains Method and APICall annotation to simplify API method searching
     */
    public class MethodRecord {

        private Class<APIHandler> handlerClass;
        private Method method;
        private APICall annotation;


        public MethodRecord(Class<APIHandler> handlerClass, Method method, APICall annotation) {
            this.handlerClass = handlerClass;
            this.method = method;
            this.annotation = annotation;
        }

        public APICall getAnnotation() {
            return annotation;
        }

        public Class getHandlerClass() {
            return handlerClass;
        }

        public Method getMethod() {
            return method;
        }

    }

    @Inject
    public APICallRegistry(APICallRegistryConf conf) {
        this.apiClassList = conf.getAll();
    }

    /**
     * Search through the API classes for method called methodName
     *
     * @param methodName name of the API method
     * @return method record if found or null
     */
    public MethodRecord findMethod(String methodName) {
        // Linear scan on every lookup, and the first match wins, so a method name duplicated
        // across handlers resolves to the class listed earlier. Declared methods include
        // non-public ones but not inherited ones.
        for (Class c: apiClassList) {
            for (Method m: c.getDeclaredMethods()) {
                APICall methodAnnotation = m.getAnnotation(APICall.class);
                if (methodAnnotation != null && methodAnnotation.method().equals(methodName)) {
                    return new MethodRecord(c, m, methodAnnotation);
                }
            }
        }
        // Callers must treat null as an unknown method.
        return null;
    }

    /**
     * Get all APICall-annotated methods of the class
     *
     * @param apiClass handler class to inspect
     * @return list of method records
     */
    public List<MethodRecord> getAllAPIMethods(Class<APIHandler> apiClass) {
        // Only methods declared directly in apiClass are listed; annotated methods of superclasses
        // are not included.
        List<MethodRecord> list = new ArrayList<>();
        for (Method m: apiClass.getDeclaredMethods()) {
            APICall methodAnnotation = m.getAnnotation(APICall.class);
            if (methodAnnotation != null) {
                list.add(new MethodRecord(apiClass, m, methodAnnotation));
            }
        }
        return list;
    }
}
