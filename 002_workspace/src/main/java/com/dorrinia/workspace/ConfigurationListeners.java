package com.dorrinia.workspace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * ConfigurationListeners - allows to get notified about property changes in a configuration table.
 * Listeners can be registered with a default method, which informs about all properties in a table being set, or
 * they can be registered either for all their properties or for some certain one. 
 */
public class ConfigurationListeners {
    
    /**
     * Registrations per table name, then per property name; each list keeps listeners in
     * registration order and the same listener may appear more than once.
     */
    private final Map<String, Map<String, List<ConfigurationChangeListener>>> propertyListenersByTable = 
            new HashMap<String, Map<String, List<ConfigurationChangeListener>>>();
    /**
     * Per-table listeners that receive all changed properties of one firePropertiesChange call
     * together.
     */
    private final Map<String, List<ConfigurationChangeListener>> propertiesListenersByTable = 
            new HashMap<String, List<ConfigurationChangeListener>>();
    /**
     * Per-table listeners called once for every single property change in that table.
     */
    private final Map<String, List<ConfigurationChangeListener>> anyPropertyListenersByTable = 
            new HashMap<String, List<ConfigurationChangeListener>>();

    public ConfigurationListeners() {
    }

    /**
     * If this listeners should be notified about any property change in given table.<br/>
     * All the changed properties will be passed as argument of 
     * {@link ConfigurationChangeListener#onPropertiesChange(String, Properties)} method.<br/>
     * {@link ConfigurationListeners#registerOnSetProperty(ConfigurationChangeListener, String, String)} 
     * can be used to receive notification only about some exact property.
     * @param listener
     * @param tab 
     */
    public void registerOnSetProperties(ConfigurationChangeListener listener, String tab) {
        register(listener, tab, propertiesListenersByTable);
    }

    /**
     * Register listener to be informed about any property change in given table
     * @param listener
     * @param tab 
     */
    public void registerOnSetProperty(ConfigurationChangeListener listener, String tab) {
        register(listener, tab, anyPropertyListenersByTable);
    }
    
    /**
     * Registers listener in the appropriate map
     * @param listener
     * @param tab
     * @param listenerMap map to register the listener in
     */
    private void register(ConfigurationChangeListener listener, String tab, 
            Map<String, List<ConfigurationChangeListener>> listenerMap) {

        List<ConfigurationChangeListener> listeners;
        // Locking on the map itself keeps the lookup, the creation of a missing list and the add
        // atomic, so two threads registering for the same table never create two lists.
        synchronized (listenerMap) {
            listeners = listenerMap.get(tab);
            if (listeners == null) {
                listeners = new LinkedList<ConfigurationChangeListener>();
                listenerMap.put(tab, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * listener can be called about any change of concrete property in given table
     * @param listener
     * @param tab
     * @param prop 
     */
    public void registerOnSetProperty(ConfigurationChangeListener listener, String tab, String prop) {
        Map<String, List<ConfigurationChangeListener>> table;
        List<ConfigurationChangeListener> propertyListeners;
        // A single lock guards both levels of the nested map; registering and firing for one
        // property share this lock.
        synchronized (propertyListenersByTable) {
            table = propertyListenersByTable.get(tab);
            if (table == null) {
                table = new HashMap<String, List<ConfigurationChangeListener>>();
                propertyListenersByTable.put(tab, table);
            }
            propertyListeners = table.get(prop);
            if (propertyListeners == null) {
                propertyListeners = new LinkedList<ConfigurationChangeListener>();
                table.put(prop, propertyListeners);
            }
            propertyListeners.add(listener);
        }
    }

    /**
     * Triggers all summary listeners 
     * {@link ConfigurationListeners#registerOnSetProperties(ConfigurationChangeListener, String)} and per property
     * listeners {@link ConfigurationListeners#registerOnSetProperty(ConfigurationChangeListener, String, String)}
     * about changed properties.
     * @param tab
     * @param props values properties contain right now
     * @param oldProperties previous properties values
     */
    public void firePropertiesChange(String tab, Properties props, Properties oldProperties) {
        List<ConfigurationChangeListener> tableListeners;
        Properties changedProperties;
        
        // compare new properties with old ones
        if (oldProperties == null) {
            // no old properties - new properties must be changed
            // it is warranted by Properties class that there isn't any null value
            changedProperties = new Properties(props);
        } else {
            changedProperties = new Properties();
            
            // Only names present in props are compared, so a property removed since oldProperties
            // produces no notification.
            for (String propertyName : props.stringPropertyNames()) {
                // A property is unchanged only if it existed before and holds an equal value; a
                // new name always counts as a change.
                if (oldProperties.stringPropertyNames().contains(propertyName) && 
                        props.getProperty(propertyName).equals(oldProperties.getProperty(propertyName))) {
                    
                    continue;
                }
                changedProperties.setProperty(propertyName, props.getProperty(propertyName));
            }
        }
        // With no changes, neither summary nor per-property listeners are called.
        if (changedProperties.stringPropertyNames().isEmpty()) {
            // nothing changed
            return;
        }
        
        // Listeners run while the lock is held, so a listener registering another summary listener
        // on a different thread blocks until notification ends.
        synchronized (propertiesListenersByTable) {
            tableListeners = propertiesListenersByTable.get(tab);
            if (tableListeners != null) {
                for (ConfigurationChangeListener tableListener : tableListeners) {
                    tableListener.onPropertiesChange(tab, changedProperties);
                }
            }
        }
        // Per-property notifications follow the summary ones, in the iteration order of the
        // property names, which is not defined.
        for (String propertyName : changedProperties.stringPropertyNames()) {
            firePropertyChange(tab, propertyName, changedProperties.getProperty(propertyName));
        }
    }

    /**
     * Triggers per property listeners 
     * {@link ConfigurationListeners#registerOnSetProperty(ConfigurationChangeListener, String, String)}
     * and any property listeners 
     * {@link ConfigurationListeners#registerOnSetProperty(ConfigurationChangeListener, String)}
     * about property update.
     * @param tab
     * @param prop
     * @param newValue
     */
    public void firePropertyChange(String tab, String prop, String newValue) {
        List<ConfigurationChangeListener> propertyListeners;
        Map<String, List<ConfigurationChangeListener>> listenersByProperty;
        List<ConfigurationChangeListener> anyPropertyListeners;
        
        // Specific-property listeners are notified before any-property listeners of the same
        // table.
        synchronized (propertyListenersByTable) {
            listenersByProperty = propertyListenersByTable.get(tab);
            if (listenersByProperty != null) {
                propertyListeners = listenersByProperty.get(prop);
                if (propertyListeners != null) {
                    // A listener that throws stops the listeners after it and leaves both the
                    // any-property listeners and the remaining properties unnotified.
                    for (ConfigurationChangeListener propertyListener : propertyListeners) {
                        propertyListener.onPropertyChange(tab, prop, newValue);
                    }
                }
            }
        }
        
        synchronized (anyPropertyListenersByTable) {
            anyPropertyListeners = anyPropertyListenersByTable.get(tab);
            if (anyPropertyListeners != null) {
                for (ConfigurationChangeListener anyPropertyListener : anyPropertyListeners) {
                    anyPropertyListener.onPropertyChange(tab, prop, newValue);
                }
            }
        }
    }
}
