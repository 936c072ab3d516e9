/*
 * Extends the JODConverter default format registry with extra template, macro-enabled and XML
 * office formats, and changes how PDF is exported. The constructor first fetches the already
 * registered PDF format and attaches a page-range filter option for spreadsheet sources. It then
 * creates and registers each extra DocumentFormat. A few of the legacy binary formats also get an
 * export filter; the rest carry only a name, family, MIME type and extension. PreviewGeneratorOO
 * keeps one instance and looks formats up by file extension.
 */
package com.dorrinia.workspace.previews;

import com.artofsolving.jodconverter.DefaultDocumentFormatRegistry;
import com.artofsolving.jodconverter.DocumentFamily;
import com.artofsolving.jodconverter.DocumentFormat;

import java.util.HashMap;
import java.util.Map;

class ExtendedDocumentFormatRegistry extends DefaultDocumentFormatRegistry {

    /**
     * Limits PDF export of spreadsheets to the first 100 pages.
     */
    private static final Map<String, Object> pageRangeOptions = new HashMap<String, Object>() {
        {
            // Inclusive range passed to the PDF export, so a 250-page workbook yields pages 1 to
            // 100.
            put("PageRange", "1-100");
        }
    };

    ExtendedDocumentFormatRegistry() {
        // The returned object is the one held by the parent registry, so changing it alters what
        // every later "pdf" lookup returns.
        final DocumentFormat customPdfFormat = getFormatByFileExtension("pdf");
        // Applies only when the source document's family is SPREADSHEET; text, drawing and
        // presentation sources still export every page.
        customPdfFormat.setExportOption(DocumentFamily.SPREADSHEET, "FilterData", pageRangeOptions);

        /*
         * Additional template and office formats.
         * Variable names below equal the file extensions they register.
         */
        DocumentFormat stc = new DocumentFormat("OpenOffice.org 1.0 Spreadsheet Template", DocumentFamily.SPREADSHEET, "application/vnd.sun.xml.calc", "stc");
        // Registering makes the extension resolvable through getFormatByFileExtension; an
        // extension never registered has no matching format for input.
        addDocumentFormat(stc);
        DocumentFormat ots = new DocumentFormat("ODF Spreadsheet Template", DocumentFamily.SPREADSHEET, "application/vnd.oasis.opendocument.spreadsheet-template", "ots");
        addDocumentFormat(ots);

        DocumentFormat otg = new DocumentFormat("ODF Drawing Template", DocumentFamily.DRAWING, "application/vnd.oasis.opendocument.graphics-template", "otg");
        addDocumentFormat(otg);
        DocumentFormat std = new DocumentFormat("OpenOffice.org 1.0 Drawing Template", DocumentFamily.DRAWING, "application/vnd.sun.xml.draw", "std");
        // std and sxd share a MIME type and are told apart only by their extension.
        addDocumentFormat(std);
        DocumentFormat sxd = new DocumentFormat("OpenOffice.org 1.0 Drawing", DocumentFamily.DRAWING, "application/vnd.sun.xml.draw", "sxd");
        addDocumentFormat(sxd);

        DocumentFormat stw = new DocumentFormat("OpenOffice.org 1.0 Text Document Template", DocumentFamily.TEXT, "application/vnd.sun.xml.writer", "stw");
        addDocumentFormat(stw);
        DocumentFormat ott = new DocumentFormat("ODF Text Document Template", DocumentFamily.TEXT, "application/vnd.oasis.opendocument.text-template", "ott");
        // The ODF templates are registered with their own template MIME types, distinct from those
        // of the plain documents.
        addDocumentFormat(ott);

        DocumentFormat sti = new DocumentFormat("OpenOffice.org 1.0 Presentation Template", DocumentFamily.PRESENTATION, "application/vnd.sun.xml.impress", "sti");
        addDocumentFormat(sti);
        DocumentFormat otp = new DocumentFormat("ODF Presentation Template", DocumentFamily.PRESENTATION, "application/vnd.oasis.opendocument.presentation-template", "otp");
        addDocumentFormat(otp);

        /* Word formats */
        DocumentFormat dot = new DocumentFormat("Microsoft Word Template", DocumentFamily.TEXT, "application/msword", "dot");
        // The template gets the legacy binary text export filter named here, so it can also serve
        // as an output target for text documents.
        dot.setExportFilter(DocumentFamily.TEXT, "MS Word 97");
        addDocumentFormat(dot);
        DocumentFormat docx = new DocumentFormat("Microsoft Word 2007 XML", DocumentFamily.TEXT, "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "docx");
        // The XML and macro-enabled text formats below get no export filter in this class, only
        // their identifying data.
        addDocumentFormat(docx);
        DocumentFormat dotx = new DocumentFormat("Microsoft Word 2007 XML Template", DocumentFamily.TEXT, "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
                "dotx");
        addDocumentFormat(dotx);
        DocumentFormat docm = new DocumentFormat("Microsoft Word 2007 XML Macro-Enabled", DocumentFamily.TEXT, "application/vnd.ms-word.document.macroEnabled.12", "docm");
        addDocumentFormat(docm);
        DocumentFormat dotm = new DocumentFormat("Microsoft Word 2007 XML Macro-Enabled Template", DocumentFamily.TEXT, "application/vnd.ms-word.template.macroEnabled.12",
                "dotm");
        addDocumentFormat(dotm);

        /* Excel formats */
        DocumentFormat xlt = new DocumentFormat("Microsoft Excel Template", DocumentFamily.SPREADSHEET, "application/vnd.ms-excel", "xlt");
        // Same pattern as the text template: the binary spreadsheet filter is attached so this
        // format can also be written.
        xlt.setExportFilter(DocumentFamily.SPREADSHEET, "MS Excel 97");
        addDocumentFormat(xlt);

        DocumentFormat xla = new DocumentFormat("Microsoft Excel Add-In", DocumentFamily.SPREADSHEET, "application/vnd.ms-excel", "xla");
        // The add-in shares its MIME type with the template above; lookups by extension still tell
        // them apart.
        xla.setExportFilter(DocumentFamily.SPREADSHEET, "MS Excel 97");
        addDocumentFormat(xla);

        DocumentFormat xltx = new DocumentFormat("Microsoft Excel 2007 XML Template", DocumentFamily.SPREADSHEET, "application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx");
        // Every format registered under SPREADSHEET, these XML variants included, inherits the
        // 100-page limit when converted to PDF.
        addDocumentFormat(xltx);
        DocumentFormat xlsm = new DocumentFormat("Microsoft Excel 2007 XML Macro-Enabled", DocumentFamily.SPREADSHEET, "application/vnd.ms-excel.sheet.macroEnabled.12", "xlsm");
        addDocumentFormat(xlsm);
        DocumentFormat xltm = new DocumentFormat("Microsoft Excel 2007 XML Macro-Enabled Template", DocumentFamily.SPREADSHEET, "application/vnd.ms-excel.template.macroEnabled.12",
                "xltm");
        addDocumentFormat(xltm);
        DocumentFormat xlsb = new DocumentFormat("Microsoft Excel 2007 Binary Macro-Enabled", DocumentFamily.SPREADSHEET, "application/vnd.ms-excel.sheet.binary.macroEnabled.12", "xlsb");
        // The binary workbook is filed under SPREADSHEET like the XML ones, so its family is what
        // brings in that page-range option.
        addDocumentFormat(xlsb);

        /* PowerPoint formats */
        DocumentFormat pps = new DocumentFormat("Microsoft PowerPoint Slideshow", DocumentFamily.PRESENTATION, "application/vnd.ms-powerpoint", "pps");
        // The slideshow and the template below share the legacy presentation MIME type, and both
        // get the binary presentation filter.
        pps.setExportFilter(DocumentFamily.PRESENTATION, "MS PowerPoint 97");
        addDocumentFormat(pps);
        DocumentFormat pot = new DocumentFormat("Microsoft PowerPoint Template", DocumentFamily.PRESENTATION, "application/vnd.ms-powerpoint", "pot");
        pot.setExportFilter(DocumentFamily.PRESENTATION, "MS PowerPoint 97");
        addDocumentFormat(pot);
        DocumentFormat ppsx = new DocumentFormat("Microsoft PowerPoint 2007 XML Slideshow", DocumentFamily.PRESENTATION, "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                "ppsx");
        // The XML presentation variants get only family and MIME data, and their PDF export has no
        // page limit because only the spreadsheet option was set.
        addDocumentFormat(ppsx);
        DocumentFormat potx = new DocumentFormat("Microsoft PowerPoint 2007 XML Template", DocumentFamily.PRESENTATION, "application/vnd.openxmlformats-officedocument.presentationml.template",
                "potx");
        addDocumentFormat(potx);
        DocumentFormat pptm = new DocumentFormat("Microsoft PowerPoint 2007 XML Macro-Enabled", DocumentFamily.PRESENTATION, "application/vnd.ms-powerpoint.presentation.macroEnabled.12",
                "pptm");
        addDocumentFormat(pptm);
        DocumentFormat ppsm = new DocumentFormat("Microsoft PowerPoint 2007 XML Macro-Enabled Slideshow", DocumentFamily.PRESENTATION,
                "application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "ppsm");
        addDocumentFormat(ppsm);
        // Macro-enabled variants are registered like the others; the code here only records family
        // and MIME type and does nothing with macros.
        DocumentFormat potm = new DocumentFormat("Microsoft PowerPoint 2007 XML Macro-Enabled Template", DocumentFamily.PRESENTATION, "application/vnd.ms-powerpoint.template.macroEnabled.12",
                "potm");
        addDocumentFormat(potm);
    }
}
