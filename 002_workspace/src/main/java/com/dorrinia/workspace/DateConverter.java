/*
 * Converts between Date and generalized-time strings for bean conversion. A String target formats
 * the Date in UTC through GeneralizedTime, and a Date target parses the string. Any other target,
 * and any failure including wrong input types, comes out as a ConversionException.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.directory.GeneralizedTime;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

public class DateConverter implements Converter {

    @Override
    public Object convert(Class type, Object o) {
        try {
            if (type.isAssignableFrom(String.class)) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime((Date)o);
                return new GeneralizedTime(cal).toGeneralizedTime();
            } else if (type.isAssignableFrom(Date.class)) {
                return new GeneralizedTime((String)o).getCalendar().getTime();
            }
            throw new IllegalStateException("Unsupported conversion type: " + type.getName());
        } catch (Exception ex) {
            throw new ConversionException(ex);
        }
    }

}
