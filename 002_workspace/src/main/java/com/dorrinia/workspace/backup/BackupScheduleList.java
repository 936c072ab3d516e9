/*
 * Keeps the backup schedules in a synchronized map keyed by guid, filled with a default week at
 * construction. It applies a JSON list by updating or adding the entries it names and then
 * dropping every schedule that list left out. It exports the schedules as JSON, as one Properties
 * per schedule, or as a dom4j "list" element named BackupSchedule with one listitem child per
 * schedule. fromXML and fromProperties replace the whole set from those forms.
 */
package com.dorrinia.workspace.backup;

import com.dorrinia.workspace.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupScheduleList {
    public static final String XML_LIST_NAME = "BackupSchedule";

    /**
     * The TreeMap orders schedules by guid string, so JSON and XML output follows guid order, not
     * weekday order; iteration must hold the map's lock, as synchronizedMap requires.
     */
    private final Map<String, BackupSchedule> backupSchedules = Collections.synchronizedMap(new TreeMap<String, BackupSchedule>());

    public BackupScheduleList() {
        fromProperties(getDefaultProperties());
    }

    /**
     * Returns the live map rather than a copy, so callers that iterate over it must synchronize on
     * it.
     */
    public Map<String, BackupSchedule> getBackupSchedules() {
        return backupSchedules;
    }

    /**
     * An updateFromJson failure partway through leaves earlier entries changed, adds no schedule
     * for the refused entry and removes nothing.
     */
    public void setScheduleListJson(JSONArray scheduleList) throws JSONException {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < scheduleList.length(); i++) {
            JSONObject scheduledBackupJson = scheduleList.getJSONObject(i);
            // An entry without an id, or with an id not in the map, becomes a new schedule with a
            // fresh random guid, and the sent id is not kept.
            String id = scheduledBackupJson.has("id") ? scheduledBackupJson.getString("id") : "";
            BackupSchedule scheduledBackup = backupSchedules.get(id);
            if (scheduledBackup == null) {
                scheduledBackup = new BackupSchedule();
            }
            scheduledBackup.updateFromJson(scheduledBackupJson);
            // Putting under getGuid keeps the key equal to the schedule's own guid; ids gathers
            // every guid the incoming list touched.
            backupSchedules.put(scheduledBackup.getGuid(), scheduledBackup);
            ids.add(scheduledBackup.getGuid());
        }

        // Second pass: schedules not named by the list are removed, so an empty array clears them
        // all; an id sent twice updates one schedule twice, and the later entry wins.
        synchronized (backupSchedules) {
            Iterator<String> i = backupSchedules.keySet().iterator();
            while (i.hasNext()) {
                String id = i.next();
                if (!ids.contains(id)) {
                    i.remove();
                }
            }
        }
    }

    public JSONArray getScheduleListJson() throws JSONException {
        JSONArray scheduleList = new JSONArray();
        // The lock is held while iterating so concurrent updates cannot change the map during the
        // walk.
        synchronized (backupSchedules) {
            for (BackupSchedule scheduledBackup : backupSchedules.values()) {
                scheduleList.put(scheduledBackup.toJson());
            }
        }
        return scheduleList;
    }

    public List<Properties> toProperties() {
        List<Properties> propertiesList = new ArrayList<>();
        synchronized (backupSchedules) {
            for (BackupSchedule scheduledBackup : backupSchedules.values()) {
                propertiesList.add(scheduledBackup.toProperties());
            }
        }
        return propertiesList;
    }

    /**
     * Replaces every schedule; each Properties keeps its stored guid or gets a random one, and a
     * repeated guid leaves only the later entry.
     */
    public final void fromProperties(List<Properties> propertiesList) {
        backupSchedules.clear();
        for (Properties properties : propertiesList) {
            BackupSchedule scheduledBackup = new BackupSchedule(properties);
            backupSchedules.put(scheduledBackup.getGuid(), scheduledBackup);
        }
    }

    public Element toXML() {
        Element backupScheduleListElement = new DocumentFactory().createElement("list");
        backupScheduleListElement.addAttribute("name", XML_LIST_NAME);

        // Each schedule becomes a listitem child that Configuration.propertiesToXML fills from its
        // Properties.
        for (Properties scheduledBackupProperties : toProperties()) {
            Element listItem = backupScheduleListElement.addElement("listitem");
            Configuration.propertiesToXML(scheduledBackupProperties, listItem);
        }

        return backupScheduleListElement;
    }

    public void fromXML(Element backupScheduleListElement) {
        // A null element leaves the current schedules, such as the defaults, untouched; an element
        // with no listitem children clears them all.
        if (backupScheduleListElement != null) {
            List<Element> listItems = backupScheduleListElement.selectNodes("listitem");
            List<Properties> propertiesList = new ArrayList<>();
            for (Element listItem : listItems) {
                Properties properties = Configuration.propertiesFromXML(listItem.elements("variable"), null);
                propertiesList.add(properties);
            }
            fromProperties(propertiesList);
        }
    }

    /**
     * Declared final because the constructor calls it, so a subclass cannot override it and run
     * before its own fields are set.
     */
    public final List<Properties> getDefaultProperties() {
        List<Properties> defaultProperties = new ArrayList<>();

        // The range is inclusive, giving six differential entries from Monday to Saturday; with
        // the Sunday full backup that makes seven, each at 3600 seconds, which toJson shows as
        // 1:00:00.
        for (BackupSchedule.Day day : EnumSet.range(BackupSchedule.Day.MONDAY, BackupSchedule.Day.SATURDAY)) {
            Properties prop = new Properties();
            prop.setProperty("enabled", "true");
            prop.setProperty("description", "Differential backup");
            prop.setProperty("time", "3600");
            // toString gives the constant name such as "MONDAY", which is what
            // updateFromProperties expects for Day.valueOf.
            prop.setProperty("day", day.toString());
            prop.setProperty("type", BackupType.DIFFERENTIAL.toString());
            defaultProperties.add(prop);
        }

        Properties prop = new Properties();
        prop.setProperty("enabled", "true");
        prop.setProperty("description", "Full backup");
        prop.setProperty("time", "3600");
        prop.setProperty("day", BackupSchedule.Day.SUNDAY.toString());
        prop.setProperty("type", BackupType.FULL.toString());

        defaultProperties.add(prop);

        return defaultProperties;
    }
}
