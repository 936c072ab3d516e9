/*
 * Holds two fixed, read-only tables from three-letter country codes to display names, built once
 * when the class loads. Code and name conversion uses only the first table. The second table
 * shares no code with the first, so neither lookup method finds its entries: its codes and its
 * names both give null. Both tables are LinkedHashMaps, so iteration follows the order in which
 * entries are written here.
 */
package com.dorrinia.zilla.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZCountries {
    
    /**
     * Code-to-name table, read-only after class loading; any put or remove on it throws
     * UnsupportedOperationException. Codes and names are matched case-sensitively.
     */
    public static final Map<String, String> countries;
    /**
     * Codes and names kept apart from countries. No method in this class reads it, so callers must
     * check it directly.
     */
    public static final Map<String, String> embargoedCountries;
    
    static {
        // Filled through a local map and then wrapped, so the public field is never seen in a
        // writable state; being final, it is assigned only here.
        Map<String, String> c = new LinkedHashMap<String, String>();
        c.put("AFG", "Afghanistan");
        c.put("ALA", "Aland Islands");
        c.put("ALB", "Albania");
        c.put("DZA", "Algeria");
        c.put("ASM", "American Samoa");
        c.put("AND", "Andorra");
        c.put("AGO", "Angola");
        c.put("AIA", "Anguilla");
        c.put("ATA", "Antarctica");
        c.put("ATG", "Antigua And Barbuda");
        c.put("ARG", "Argentina");
        c.put("ARM", "Armenia");
        c.put("ABW", "Aruba");
        c.put("AUS", "Australia");
        c.put("AUT", "Austria");
        c.put("AZE", "Azerbaijan");
        c.put("BHS", "Bahamas");
        c.put("BHR", "Bahrain");
        c.put("BGD", "Bangladesh");
        c.put("BRB", "Barbados");
        c.put("BLR", "Belarus");
        c.put("BEL", "Belgium");
        c.put("BLZ", "Belize");
        c.put("BEN", "Benin");
        c.put("BMU", "Bermuda");
        c.put("BTN", "Bhutan");
        c.put("BOL", "Bolivia");
        // countryToCountryCode needs this whole name, comma included, to find BES.
        c.put("BES", "Bonaire, Saint Eustatius and Saba");
        c.put("BIH", "Bosnia and Herzegovina");
        c.put("BWA", "Botswana");
        c.put("BVT", "Bouvet Island");
        c.put("BRA", "Brazil");
        c.put("IOT", "British Indian Ocean Territory");
        c.put("BRN", "Brunei Darussalam");
        c.put("BGR", "Bulgaria");
        c.put("BFA", "Burkina Faso");
        c.put("BDI", "Burundi");
        c.put("KHM", "Cambodia");
        c.put("CMR", "Cameroon");
        c.put("CAN", "Canada");
        c.put("CPV", "Cape Verde");
        c.put("CYM", "Cayman Islands");
        c.put("CAF", "Central African Republic");
        c.put("TCD", "Chad");
        c.put("CHL", "Chile");
        c.put("CHN", "China");
        c.put("CXR", "Christmas Island");
        c.put("CCK", "Cocos (Keeling) Islands");
        c.put("COL", "Colombia");
        c.put("COM", "Comoros");
        c.put("COG", "Congo");
        // Some names use an inverted form with a trailing qualifier. Lookup by name needs that
        // exact text, so passing "Democratic Republic of the Congo" returns null.
        c.put("COD", "Congo, the Democratic Republic of the");
        c.put("COK", "Cook Islands");
        c.put("CRI", "Costa Rica");
        // Names are plain ASCII without accents, so an accented spelling passed to
        // countryToCountryCode matches nothing and returns null.
        c.put("CIV", "Cote d'Ivoire");
        c.put("HRV", "Croatia");
        c.put("CUW", "Curacao");
        c.put("CYP", "Cyprus");
        c.put("CZE", "Czech Republic");
        c.put("DNK", "Denmark");
        c.put("DJI", "Djibouti");
        c.put("DMA", "Dominica");
        c.put("DOM", "Dominican Republic");
        c.put("ECU", "Ecuador");
        c.put("EGY", "Egypt");
        c.put("SLV", "El Salvador");
        c.put("GNQ", "Equatorial Guinea");
        c.put("ERI", "Eritrea");
        c.put("EST", "Estonia");
        c.put("ETH", "Ethiopia");
        c.put("FLK", "Falkland Islands (Malvinas)");
        c.put("FRO", "Faroe Islands");
        c.put("FJI", "Fiji");
        c.put("FIN", "Finland");
        c.put("FRA", "France");
        c.put("GUF", "French Guiana");
        c.put("PYF", "French Polynesia");
        c.put("ATF", "French Southern Territories");
        c.put("GAB", "Gabon");
        c.put("GMB", "Gambia");
        c.put("GEO", "Georgia");
        c.put("DEU", "Germany");
        c.put("GHA", "Ghana");
        c.put("GIB", "Gibraltar");
        c.put("GRC", "Greece");
        c.put("GRL", "Greenland");
        c.put("GRD", "Grenada");
        c.put("GLP", "Guadeloupe");
        c.put("GUM", "Guam");
        c.put("GTM", "Guatemala");
        c.put("GGY", "Guernsey");
        c.put("GIN", "Guinea");
        c.put("GNB", "Guinea-Bissau");
        c.put("GUY", "Guyana");
        c.put("HTI", "Haiti");
        c.put("HMD", "Heard Island and McDonald Islands");
        c.put("VAT", "Holy See (Vatican City State)");
        c.put("HND", "Honduras");
        c.put("HKG", "Hong Kong");
        c.put("HUN", "Hungary");
        c.put("ISL", "Iceland");
        c.put("IND", "India");
        c.put("IDN", "Indonesia");
        c.put("IRL", "Ireland");
        c.put("IMN", "Isle of Man");
        c.put("ISR", "Israel");
        c.put("ITA", "Italy");
        c.put("JAM", "Jamaica");
        c.put("JPN", "Japan");
        c.put("JEY", "Jersey");
        c.put("JOR", "Jordan");
        c.put("KAZ", "Kazakhstan");
        c.put("KEN", "Kenya");
        c.put("KIR", "Kiribati");
        // Only this Korea entry is in countries. The other Korea name sits in embargoedCountries,
        // so countryToCountryCode with that name returns null.
        c.put("KOR", "Korea, Republic of");
        c.put("KWT", "Kuwait");
        c.put("KGZ", "Kyrgyzstan");
        c.put("LAO", "Lao People's Democratic Republic");
        c.put("LVA", "Latvia");
        c.put("LBN", "Lebanon");
        c.put("LSO", "Lesotho");
        c.put("LBR", "Liberia");
        c.put("LIE", "Liechtenstein");
        c.put("LTU", "Lithuania");
        c.put("LUX", "Luxembourg");
        c.put("MAC", "Macao");
        c.put("MKD", "Macedonia, the former Yugoslav Republic of");
        c.put("MDG", "Madagascar");
        c.put("MWI", "Malawi");
        c.put("MYS", "Malaysia");
        c.put("MDV", "Maldives");
        c.put("MLI", "Mali");
        c.put("MLT", "Malta");
        c.put("MHL", "Marshall Islands");
        c.put("MTQ", "Martinique");
        c.put("MRT", "Mauritania");
        c.put("MUS", "Mauritius");
        c.put("MYT", "Mayotte");
        c.put("MEX", "Mexico");
        c.put("FSM", "Micronesia, Federated States of");
        c.put("MDA", "Moldova, Republic of");
        c.put("MCO", "Monaco");
        c.put("MNG", "Mongolia");
        c.put("MNE", "Montenegro");
        c.put("MSR", "Montserrat");
        c.put("MAR", "Morocco");
        c.put("MOZ", "Mozambique");
        c.put("NAM", "Namibia");
        c.put("NRU", "Nauru");
        c.put("NPL", "Nepal");
        c.put("NLD", "Netherlands");
        c.put("NCL", "New Caledonia");
        c.put("NZL", "New Zealand");
        c.put("NIC", "Nicaragua");
        c.put("NER", "Niger");
        c.put("NGA", "Nigeria");
        c.put("NIU", "Niue");
        c.put("NFK", "Norfolk Island");
        c.put("MNP", "Northern Mariana Islands");
        c.put("NOR", "Norway");
        c.put("OMN", "Oman");
        c.put("PAK", "Pakistan");
        c.put("PLW", "Palau");
        c.put("PSE", "Palestinian Territory, Occupied");
        c.put("PAN", "Panama");
        c.put("PNG", "Papua New Guinea");
        c.put("PRY", "Paraguay");
        c.put("PER", "Peru");
        c.put("PHL", "Philippines");
        c.put("PCN", "Pitcairn");
        c.put("POL", "Poland");
        c.put("PRT", "Portugal");
        c.put("PRI", "Puerto Rico");
        c.put("QAT", "Qatar");
        c.put("REU", "Reunion");
        c.put("ROU", "Romania");
        c.put("RUS", "Russian Federation");
        c.put("RWA", "Rwanda");
        c.put("BLM", "Saint Barthelemy");
        c.put("SHN", "Saint Helena");
        c.put("KNA", "Saint Kitts and Nevis");
        c.put("LCA", "Saint Lucia");
        c.put("MAF", "Saint Martin (French part)");
        c.put("SPM", "Saint Pierre and Miquelon");
        c.put("VCT", "Saint Vincent and the Grenadines");
        c.put("WSM", "Samoa");
        c.put("SMR", "San Marino");
        c.put("STP", "Sao Tome and Principe");
        c.put("SAU", "Saudi Arabia");
        c.put("SEN", "Senegal");
        c.put("SRB", "Serbia");
        c.put("SYC", "Seychelles");
        c.put("SLE", "Sierra Leone");
        c.put("SGP", "Singapore");
        c.put("SXM", "Sint Maarten");
        c.put("SVK", "Slovakia");
        c.put("SVN", "Slovenia");
        c.put("SLB", "Solomon Islands");
        c.put("SOM", "Somalia");
        c.put("ZAF", "South Africa");
        c.put("SGS", "South Georgia and the South Sandwich Islands");
        c.put("ESP", "Spain");
        c.put("LKA", "Sri Lanka");
        c.put("SUR", "Suriname");
        c.put("SJM", "Svalbard and Jan Mayen");
        c.put("SWZ", "Swaziland");
        c.put("SWE", "Sweden");
        c.put("CHE", "Switzerland");
        c.put("TWN", "Taiwan");
        c.put("TJK", "Tajikistan");
        c.put("TZA", "Tanzania, United Republic of");
        c.put("THA", "Thailand");
        c.put("TLS", "Timor-Leste");
        c.put("TGO", "Togo");
        c.put("TKL", "Tokelau");
        c.put("TON", "Tonga");
        c.put("TTO", "Trinidad and Tobago");
        c.put("TUN", "Tunisia");
        c.put("TUR", "Turkey");
        c.put("TKM", "Turkmenistan");
        c.put("TCA", "Turks and Caicos Islands");
        c.put("TUV", "Tuvalu");
        c.put("UGA", "Uganda");
        c.put("UKR", "Ukraine");
        c.put("ARE", "United Arab Emirates");
        c.put("GBR", "United Kingdom");
        c.put("USA", "United States");
        c.put("UMI", "United States Minor Outlying Islands");
        c.put("URY", "Uruguay");
        c.put("UZB", "Uzbekistan");
        c.put("VUT", "Vanuatu");
        c.put("VEN", "Venezuela");
        c.put("VNM", "Viet Nam");
        // The two Virgin Islands entries differ only after the comma. Matching compares whole
        // strings, so each name resolves to its own code.
        c.put("VGB", "Virgin Islands, British");
        c.put("VIR", "Virgin Islands, U.S.");
        c.put("WLF", "Wallis and Futuna");
        c.put("ESH", "Western Sahara");
        c.put("YEM", "Yemen");
        c.put("ZMB", "Zambia");
        c.put("ZWE", "Zimbabwe");
        // Only this read-only view escapes, and c goes out of scope after the block, so nothing
        // can change the table afterwards.
        countries = Collections.unmodifiableMap(c);
        
        // Kept in a separate map rather than in countries, so the two tables share no code and the
        // conversion methods below see only the entries of countries.
        Map<String, String> e = new LinkedHashMap<String, String>();
        e.put("CUB", "Cuba");
        e.put("IRN", "Iran, Islamic Republic of");
        e.put("IRQ", "Iraq");
        e.put("PRK", "Korea, Democratic People's Republic of");
        e.put("LBY", "Libyan Arab Jamahiriya");
        e.put("MMR", "Myanmar");
        e.put("SDN", "Sudan");
        e.put("SYR", "Syrian Arab Republic");
        embargoedCountries = Collections.unmodifiableMap(e);
    }
    
    
    /**
     * Direct lookup in countries: "FRA" gives "France". An unknown code, a lower-case code such as
     * "fra", a code from embargoedCountries such as "CUB", or null all give null.
     */
    public static String countryCodeToCountry(final String countryCode ) {
        return ZCountries.countries.get(countryCode);
    }

    /**
     * Reverse lookup that scans every entry in insertion order, so its cost grows with the table;
     * the first entry whose name equals the argument exactly wins. "France" gives "FRA", while
     * "france" or an embargoed name gives null. A null country throws NullPointerException,
     * because the argument is the receiver of equals.
     */
    public static String countryToCountryCode( final String country ) {
        for (Map.Entry<String, String> entry : ZCountries.countries.entrySet()) {
            if (country.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        // Reached when no name matched, including for an empty string.
        return null;
    }
    
    
}
