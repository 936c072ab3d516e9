package com.dorrinia.workspace.login.credentials;

/**
 * User credentials. To adjust authentication to various use cases.
 * 
 */
public interface Credentials {

}
