/*
 * Checks that DateConverter writes a Date as generalized-time text in UTC with a millisecond
 * fraction and parses that text back to the same instant. It also checks that GeneralizedTime can
 * write the same instant without a fraction, and that text in another form is refused with a
 * ConversionException.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.assertEquals;

import com.dorrinia.workspace.directory.GeneralizedTime;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.beanutils.ConversionException;
import org.junit.Test;

public class DateConverterTest {

    private static final Date DATE = new Date(1706745599500L); // 2024-01-31 23:59:59.500 UTC

    @Test
    public void datesAreStoredAsGeneralizedTimeInUtcAndReadBack() {
        DateConverter converter = new DateConverter();

        // Round trip: the half second in DATE must survive both ways as the fraction .500.
        Object text = converter.convert(String.class, DATE);

        assertEquals("20240131235959.500Z", text);
        assertEquals(DATE, converter.convert(Date.class, text));
    }

    @Test
    public void directoryFilterTimeHasNoFraction() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(DATE);

        assertEquals("20240131235959Z", new GeneralizedTime(cal).toGeneralizedTime(
            GeneralizedTime.Format.YEAR_MONTH_DAY_HOUR_MIN_SEC, GeneralizedTime.FractionDelimiter.DOT, 0,
            GeneralizedTime.TimeZoneFormat.Z));
    }

    @Test(expected = ConversionException.class)
    public void textThatIsNoGeneralizedTimeIsRejected() {
        new DateConverter().convert(Date.class, "31.01.2024");
    }
}
