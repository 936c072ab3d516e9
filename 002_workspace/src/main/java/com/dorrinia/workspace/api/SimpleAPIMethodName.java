package com.dorrinia.workspace.api;

/** API method name given as a plain string. */
public class SimpleAPIMethodName implements APIMethodName
{
    private final String name;
    
    public SimpleAPIMethodName(String name) {
        this.name = name;
    }

    @Override
    public String getMethodName() {
        return name;
    }
}
