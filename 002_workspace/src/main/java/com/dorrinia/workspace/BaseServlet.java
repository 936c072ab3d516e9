/*
 * A base HttpServlet that makes every request decode as UTF-8. When built with
 * createDatabaseSession true, it runs the normal HttpServlet dispatch inside an
 * APITransactionProcessor. The injected Database is used to warn about a transaction still active
 * at commit time. pathFrom gives subclasses the part of the request path that follows a marker.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.api.APITransactionProcessor;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class BaseServlet extends HttpServlet {
    
    protected Database database;
    
    /**
     * False for the no-argument constructor, which then dispatches without any transaction
     * handling.
     */
    protected final boolean createDatabaseSession;
    
    public BaseServlet() {
        this(false);
    }
    
    public BaseServlet(boolean createDatabaseSession) {
        this.createDatabaseSession = createDatabaseSession;
    }

    @Inject
    public void setDatabase(Database database) {
        this.database = database;
    }

    /**
     * The application a request to this servlet belongs to; servlets that serve one override it.
     */
    public ApplicationType getApplication(HttpServletRequest request) {
        return null;
    }

    @Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Must run before any parameter or body is read, since the servlet API ignores the
        // encoding after that.
        req.setCharacterEncoding("utf-8");
        
        if (!createDatabaseSession) {
            super.service(req, resp);
        }
        else {
            // start reports whether processing succeeded.
            boolean successed = new APITransactionProcessor() {
                @Override
                protected void process(Session session) throws Exception {
                    // BaseServlet.super calls HttpServlet.service rather than this override, which
                    // would otherwise call itself again.
                    BaseServlet.super.service(req, resp);
                }

                @Override
                protected void doCommit() {
                    // Warns when the request handler left the transaction active, then lets the
                    // processor's own doCommit proceed.
                    Transaction tx = database.getSession().getTransaction();
                    if (tx != null && tx.isActive()) {
                        LogService.mainLogger().warn("Transaction was not explicitly commited after procession request on {}", req.getRequestURI());
                    }
                    super.doCommit();
                }
            }.start();
            // A 500 can only be sent while the response is not yet committed.
            if (!successed && !resp.isCommitted()) {
                resp.sendError(500);
            }
        }
    }

    /**
     * Joins servletPath and pathInfo and returns the text after the first occurrence of from.
     * "/api" plus "/files/12" with from "/api/" gives "files/12", and when from is absent the
     * whole joined path is returned.
     */
    protected String pathFrom(String from, HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        String path = request.getServletPath();

        if (path != null) {
            sb.append(path);
        }

        path = request.getPathInfo();
        if (path != null) {
            sb.append(path);
        }

        int pos = sb.indexOf(from);
        return pos < 0 ? sb.toString() : sb.substring(pos + from.length());
    }
}
