package com.dorrinia.workspace.search;

import com.dorrinia.workspace.logs.LogService;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.asm.ClassParser;
import org.apache.tika.parser.audio.AudioParser;
import org.apache.tika.parser.audio.MidiParser;
import org.apache.tika.parser.chm.ChmParser;
import org.apache.tika.parser.dwg.DWGParser;
import org.apache.tika.parser.epub.EpubContentParser;
import org.apache.tika.parser.epub.EpubParser;
import org.apache.tika.parser.feed.FeedParser;
import org.apache.tika.parser.font.TrueTypeParser;
import org.apache.tika.parser.hdf.HDFParser;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.parser.image.ImageParser;
import org.apache.tika.parser.image.PSDParser;
import org.apache.tika.parser.image.TiffParser;
import org.apache.tika.parser.iwork.IWorkPackageParser;
import org.apache.tika.parser.jpeg.JpegParser;
import org.apache.tika.parser.mail.RFC822Parser;
import org.apache.tika.parser.mbox.MboxParser;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;
import org.apache.tika.parser.mp3.Mp3Parser;
import org.apache.tika.parser.netcdf.NetCDFParser;
import org.apache.tika.parser.odf.OpenDocumentParser;
import org.apache.tika.parser.pdf.PDFParser;
import org.apache.tika.parser.prt.PRTParser;
import org.apache.tika.parser.rtf.RTFParser;
import org.apache.tika.parser.txt.TXTParser;
import org.apache.tika.parser.video.FLVParser;
import org.apache.tika.parser.xml.DcXMLParser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;

/**
 * Wrapper class for Apache Tika
 */
public class TikaTextExtractor {

	public static void parseInputStream( final InputStream input, final Writer output, final String resourceName, final String itemInfo ) {
		Metadata metadata = new Metadata();
		// Text output is capped at MAX_CHARS_TO_INDEX; past the cap, the handler stops parsing by
		// throwing.
		WriteOutContentHandler writeOutContentHandler = new WriteOutContentHandler( output, Searchable.MAX_CHARS_TO_INDEX );

		try {
			BodyContentHandler handler = new BodyContentHandler( writeOutContentHandler );
			Parser p;
			// Without a resource name, the input is treated as UTF-8 HTML.
			if( resourceName == null ) {
				p = new HtmlParser();
				metadata.add( "Content-Encoding", "utf-8" );
			} else {
				p = new AutoDetectParser( setupTikaParsers() );
				// With a resource name, the auto-detecting parser uses only the parser list below.
				metadata.add( "resourceName", resourceName ); // is used only when it isn't possible to find file type
			}

			p.parse( input, handler, metadata, new ParseContext() );
		}
		catch( Exception e ) {
			// Reaching the write limit is expected for large files; the text kept up to the limit
			// stays in output and nothing is logged.
			if( !writeOutContentHandler.isWriteLimitReached( e ) ) {
				String warnMessage = String.format( "Cannot parse content of %s", itemInfo );
				LogService.warningLogger().warn( warnMessage );
				LogService.mainLogger().warn( warnMessage, e );
			}
		}
	}


	/**
	 * Parsers classes configured for Tika. The PDF parser is added separately with its own settings.
	 * @return 
	 */
	private static Parser[] setupTikaParsers() {
		/**
		 * Parser modules allowed for tika
		 */
		@SuppressWarnings("unchecked")
		Class[] parserClasses
			   = new Class[]{
					ClassParser.class, //ASM Parser [.class] (application/java-vm)
					AudioParser.class, //Basic Audio Parser [.au, .aif, .aiff, .snd] (audio/basic, audio/x-aiff)
					MidiParser.class, //Midi Parser [.mid] (audio/midi) (NOT .rmi files)
					DWGParser.class, //DWG Parser [.dwg] (image/vnd.dwg , image/x-dwg)
					EpubParser.class, //ePub Parser [.epub] (application/epub+zip)
					EpubContentParser.class, //ePub Parser [.epub] (application/epub+zip)
					FeedParser.class, //Feed and Atom Parser [.rss, .rdf, .atom] (application/rss+xml, application/rdf+xml, application/atom+xml)
					TrueTypeParser.class, //TrueType Parser [.ttf] (application/x-font-ttf, .ttc (application/x-font-ttf))
					HDFParser.class, //HDF Parser [.hdf, .h4, .hdf4, .he4, .h5, .hdf5, .he5] (applicatin/x-hdf, application/x-hdf5)
					HtmlParser.class, //HTML Parser [.html] (text/html) [NOTE: Encoding Detector required to auto-detect]
					ChmParser.class, //CHM Parser (application/vnd.ms-htmlhelp)
					ImageParser.class, //Image Parser [.bmp, .gif, .png] (image/bmp, image/gif, image/png)
					TiffParser.class, //Image Parser [.tiff, .tif] (image/tiff)
					PSDParser.class, //Image Parser [.psd] (image/vnd.adobe.photoshop)
					IWorkPackageParser.class, //iWork Parser [.pages, .numbers, .key] (application/vnd.apple.iwork)   
					JpegParser.class, //JPEG Parser [.jpg, .jpeg] (image/jpeg)
					RFC822Parser.class, //RFC822Parser (message/rfc822) [.eml] 
					MboxParser.class, //MboxParser (application/mbox) [.mbox]
					OfficeParser.class, //Office Parser: [.doc, .dot, .ppt, .xls] (application/msword, application/vnd.ms-powerpoint, application/vnd.ms-excel)
					OOXMLParser.class, //Office Open XML Parser: [.docx, .pptx, .xlsx] (application/vnd.openxmlformats-officedocument.wordprocessingml.document, application/vnd.openxmlformats-officedocument.presentationml.presentation, application/vnd.openxmlformats-officedocument.spreadsheetml.sheet)
					Mp3Parser.class, //MP3 Parser [.mp3] (audio/mpeg)
					NetCDFParser.class, //netCDF Parser [.nc] (application/x-netcdf)
					OpenDocumentParser.class, //OpenDocument Parser: [.odt, .odp, .ods, .odg, .odf] (application/vnd.oasis.opendocument.*)
					PRTParser.class, //PRT Parser [.prt] (application/prt)
					RTFParser.class, //RTF Parser [.rtf] (application/rtf)
					TXTParser.class, //TXT Parser [.txt] (text/plain)
					FLVParser.class, //FLV Parser [.flv] (video/x-flv)
					DcXMLParser.class, //DC XML Parser [.dc] (application/dc+xml)
				};

		List<Parser> parsers = new ArrayList<Parser>();
		// A class that can't be created, e.g. when its library is absent, is left out, and its
		// file type is not indexed.
		for( Class c : parserClasses ) {
			try {
				if( Parser.class.isAssignableFrom( c ) ) {
					parsers.add( (Parser) c.newInstance() );
				}
			}
			catch( Throwable t ) {
				// ignore any exception, it will mean that indexing a certain type isn't supported
			}
		}

		try {
			PDFParser pDFParser = new PDFParser();
			// PDFParser is built separately because these options need a configured instance; the
			// class list only holds classes made with the default constructor.
			pDFParser.setSuppressDuplicateOverlappingText( false );
			// Turning off position sorting keeps text in content-stream order, which is cheaper.
			pDFParser.setSortByPosition( false );
			parsers.add( pDFParser );
		}
		catch( Throwable t ) {
			// ignore it, PDF won't be indexed
		}

		return parsers.toArray( new Parser[0] );
	}


}
