package com.dorrinia.workspace.api;

/**
 * Configuration for APICallRegistry to retrieve the list of API handler classes
 */
public interface APICallRegistryConf {
    /**
     * Get all API handlers
     * @return array of API handler classes
     */
    public Class<APIHandler>[] getAll();
}
