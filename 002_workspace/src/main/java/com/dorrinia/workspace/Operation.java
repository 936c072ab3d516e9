/*
 * Enumerates six operation kinds, from reading through layout updates to setting rights.
 */
package com.dorrinia.workspace;

public enum Operation {

    READ, CREATE, UPDATE, UPDATE_LAYOUT, DELETE, SETRIGHTS
}
