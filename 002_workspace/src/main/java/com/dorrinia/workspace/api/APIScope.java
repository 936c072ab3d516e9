/*
 * Dispatches named API calls to handler methods found through reflection. A subclass picks its
 * methods by overriding the two include hooks, and init copies the matching registry records into
 * a name-keyed map. execute looks a call up in that map, builds a fresh handler for the caller's
 * channel and invokes the method either directly or inside an APITransactionProcessor. Exceptions
 * raised during invocation are turned into WorkspaceServerException.
 */
package com.dorrinia.workspace.api;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.ParametrizedException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class APIScope
{
    private final APICallRegistry registry;
    private final APIFactory apiFactory;
    /**
     * Method records keyed by the annotation's method name; only names held here can be executed
     * through this scope.
     */
    private final TreeMap<String, APICallRegistry.MethodRecord> methods = new TreeMap<String, APICallRegistry.MethodRecord>();

    public APIScope(APICallRegistry registry, APIFactory apiFactory)
    {
        this.registry = registry;
        this.apiFactory = apiFactory;
    }

    protected Class<APIHandler>[] includeAPIHandlers()
    {
        return new Class[0];
    }

    protected APIMethodName[] includeApiMethods()
    {
        return new APIMethodName[0];
    }

    /**
     * Explicit names are added before whole handler classes. If a handler class brings a name that
     * was already added explicitly, the handler's record replaces it and a duplicate notice is
     * logged.
     */
    @PostConstruct
    protected void init()
    {
        for (APIMethodName name : includeApiMethods()) {
            APICallRegistry.MethodRecord mr = registry.findMethod(name.getMethodName());
            if (mr == null) throw new IllegalStateException(String.format("Could not find api method %s in APICallRegistry", name.getMethodName()));
            addAPIMethod(mr);
        }
        for (Class<APIHandler> handler : includeAPIHandlers()) {
            addAPIMethods(registry.getAllAPIMethods(handler));
        }
    }

    public void addAPIMethod(APICallRegistry.MethodRecord r)
    {
        // Map.put returns the record previously stored under the name, so a non-null value means
        // it was just overwritten; this is only logged and is not an error.
        if (methods.put(r.getAnnotation().method(), r) != null)
            LogService.mainLogger().info(String.format("Duplicate method %s overides current record in the scope.", r.getAnnotation().method()));
    }

    public void addAPIMethods(List<APICallRegistry.MethodRecord> records)
    {
        for (APICallRegistry.MethodRecord r : records) addAPIMethod(r);
    }

    public Object execute(
            APIChannel apiChannel,
            APICallParams params
    ) throws WorkspaceServerException
    {
        if (params.getName() == null) {
            throw new WorkspaceServerException(ErrorCode.INVALID_CALL, "Method name is null");
        }
        APICallRegistry.MethodRecord methodRecord = methods.get(params.getName());
        if (methodRecord == null) {
            throw new WorkspaceServerException(ErrorCode.METHOD_NOT_FOUND, String.format("%s: unknown method %s", getClass().getSimpleName(), params.getName()));
        }
        // Set up handler for requested method
        APIHandler handler = apiFactory.create(methodRecord.getHandlerClass(), apiChannel);
        handler.setCurrentApiMethod(methodRecord);
        handler.setCurrentApiScope(this);

        // A transaction is opened only when all three hold: the method requires authentication,
        // useDatabase() returns true, and the call is not Batch.run. If any one fails, the call
        // goes straight to executeMethod.
        Object result = methodRecord.getAnnotation().authRequired() && useDatabase() && !params.getName().equals("Batch.run")
                ? executeWithDatabase(handler, params)
                : executeMethod(handler, params);
                
        // For a null return, an asynchronous method passes null on, while any other method yields
        // an empty JSONObject so the caller still gets a body.
        if (result == null) {
            // asynchronous methods can return null
            return methodRecord.getAnnotation().asyncResponse() ? null : new JSONObject();
        } else {
            return result;
        }
    }

    protected boolean useDatabase()
    {
        return true;
    }

    protected Object executeMethod(
            APIHandler handler,
            APICallParams methodParams
    ) throws WorkspaceServerException
    {
        try {
            Method methodToCall = handler.getCurrentApiMethod().getMethod();
            // The handler method's arity decides what it receives: 0 gets nothing, 1 gets the JSON
            // params, 2 gets the params and the uploaded files. A 3-parameter method hits the
            // default branch, and that IllegalArgumentException is caught below and reported as
            // INTERNAL_ERROR.
            int paramCount = methodToCall.getParameterTypes().length;
            switch (paramCount) {
                case 0: return methodToCall.invoke(handler);
                case 1: return methodToCall.invoke(handler, methodParams.getParams());
                case 2: return methodToCall.invoke(handler, methodParams.getParams(), methodParams.getFiles());
                default: throw new IllegalArgumentException("Method cannot take more than 2 parameters: " + methodToCall.getName());
            }
        } catch (InvocationTargetException ex) {
            // Reflection wraps whatever the handler threw, so the cause is unwrapped. A
            // WorkspaceServerException keeps its own code, a JSONException becomes
            // INVALID_PARAMETERS, and a ParametrizedException keeps its message parameters.
            Throwable iEx = ex.getCause();
            String msg = iEx.getMessage();
            if (msg == null) msg = "Error";
            if (iEx instanceof WorkspaceServerException) throw (WorkspaceServerException) iEx;
            else if (iEx instanceof JSONException) throw new WorkspaceServerException(ErrorCode.INVALID_PARAMETERS, msg, iEx);
            else if (iEx instanceof ParametrizedException)
                throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, msg, iEx, ((ParametrizedException)iEx).getMessageParameters());
            else throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, msg, iEx);
        } catch (Exception ex) {
            throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, ex.getMessage(), ex);
        }
    }

    private Object executeWithDatabase(
            final APIHandler handler,
            final APICallParams methodParams
    ) throws WorkspaceServerException
    {
        // Both callbacks write the result field inherited from APITransactionProcessor, so after
        // start() it holds either the method's return value or the exception passed to onError.
        APITransactionProcessor tp = new APITransactionProcessor() {
            @Override
            protected void process(Session session) throws Exception {
                result = executeMethod(handler, methodParams);
            }

            @Override
            protected void onError(Exception ex) {
                result = ex;
            }
        };
        tp.start();

        Object result = tp.getResult();
        // A stored exception is told apart from a normal return by its type: a
        // WorkspaceServerException is rethrown unchanged, and any other Throwable is wrapped as
        // INTERNAL_ERROR naming the method.
        if (result instanceof WorkspaceServerException) throw (WorkspaceServerException)result;
        else if (result instanceof Throwable) throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR,
                String.format("Error while executing method %s", methodParams.getName()), (Throwable) result);
        return result;
    }

    public boolean isAuthorizarionRequired(APICallParams methodParams)
    {
        // An unregistered name answers false here and in isAsynchronous rather than raising an
        // error.
        APICallRegistry.MethodRecord record = methods.get(methodParams.getName());
        return record == null ? false : record.getAnnotation().authRequired();
    }

    public boolean isAsynchronous(APICallParams methodParams)
    {
        APICallRegistry.MethodRecord record = methods.get(methodParams.getName());
        return record == null ? false : record.getAnnotation().asyncResponse();
    }
}
