package com.dorrinia.workspace.api;

/**
 * Simple interface for unification of API Call method names
 */
public interface APIMethodName {
    public String getMethodName();
}
