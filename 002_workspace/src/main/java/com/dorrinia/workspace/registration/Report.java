/*
 * Collects license usage rows and renders them as CSV: the static toCSV writes one header line,
 * then each report appends one line per usage, in the order the usages were given to its
 * constructor. An empty report list yields only the header.
 */
package com.dorrinia.workspace.registration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Report implements Iterable<LicenseUsage>, Serializable
{
    private static final long serialVersionUID = 1L;

    List<LicenseUsage> usages;

    public Report(LicenseUsage... usages)
    {
        // Arrays.asList gives a fixed-size list, so usages cannot be added or removed after
        // construction.
        this.usages = Arrays.asList(usages);
    }

    @Override
    public Iterator<LicenseUsage> iterator()
    {
        return usages.iterator();
    }

    public void toCSV(StringBuilder sb)
    {
        for (LicenseUsage usage : usages)
        {
            usage.toCSV(sb);
            // Each usage writes its own fields, and the line break is added here, so a row always
            // ends with a newline.
            sb.append("\n");
        }
    }

    public static String toCSV(List<Report> reports)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ReportDate,ReportTimeZone,Extension,Domain,UsedAccounts,UsedDevices,LicensedAccounts,StoreSize\n");
        for (Report report : reports)
        {
            report.toCSV(sb);
        }
        return sb.toString();
    }
}
