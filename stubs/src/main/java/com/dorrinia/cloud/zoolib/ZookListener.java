// Stand-in for the maker's cloud coordination library (com.dorrinia.cloud.zoolib), which no registry serves:
// told when a config key that its ConfigKeyReader has read changes.
package com.dorrinia.cloud.zoolib;

public interface ZookListener {

    void dataChanged();
}
