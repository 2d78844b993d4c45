// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.Map;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFLanguages;
import org.apache.jena.riot.resultset.ResultSetLang;
import org.apache.jena.riot.system.PrefixMap;
import org.apache.jena.riot.system.PrefixMapFactory;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The formats the stand-in reads and writes, named by MIME type: the RDF formats that Jena knows
 * (<code>text/turtle</code>, <code>application/n-triples</code>, <code>application/n-quads</code>,
 * <code>application/trig</code>, and others such as RDF/XML), Datalog ({@link #DATALOG}, read
 * only), and the formats of query answers (<code>text/csv</code>,
 * <code>text/tab-separated-values</code>, <code>application/sparql-results+json</code>,
 * <code>application/sparql-results+xml</code>).
 */
public final class Formats {

	/** The MIME type of Datalog. */
	public static final String DATALOG = "application/x.datalog";

	protected static final Lang[] ANSWER_LANGUAGES = { ResultSetLang.RS_CSV, ResultSetLang.RS_TSV, ResultSetLang.RS_JSON, ResultSetLang.RS_XML };

	private Formats() {
	}

	/**
	 * @return whether the format asks for the format to be worked out from the input (the library
	 *         passes an empty string).
	 */
	public static boolean isGuess(String format) {
		return format == null || format.isEmpty();
	}

	/**
	 * @return the Jena language of an RDF format, or <code>null</code> when the MIME type names none.
	 */
	public static Lang getRDFLanguage(String format) {
		Lang language = RDFLanguages.contentTypeToLang(format);
		return language != null && (RDFLanguages.isTriples(language) || RDFLanguages.isQuads(language)) ? language : null;
	}

	/**
	 * @return the Jena language of a format of query answers, or <code>null</code> when the MIME type
	 *         names none.
	 */
	public static Lang getAnswerLanguage(String format) {
		for (Lang language : ANSWER_LANGUAGES)
			if (language.getContentType().getContentTypeStr().equals(format) || language.getAltContentTypes().contains(format))
				return language;
		return null;
	}

	/**
	 * @return an exception telling that the format is not one of those allowed here.
	 */
	public static JRDFoxException unknownFormat(String format, String allowed) {
		return new JRDFoxException("The format '" + format + "' is not known here; " + allowed + " formats are allowed.");
	}

	/**
	 * @param prefixes the library's prefixes (names with their colon), or <code>null</code>.
	 * @return the same declarations as Jena's (names without their colon).
	 */
	public static PrefixMap toPrefixMap(Prefixes prefixes) {
		PrefixMap prefixMap = PrefixMapFactory.create();
		if (prefixes != null)
			for (Map.Entry<String, Prefixes.PrefixData> entry : prefixes.getPrefixIRIsByPrefixName().entrySet())
				prefixMap.add(entry.getKey().substring(0, entry.getKey().length() - 1), entry.getValue().getIRI());
		return prefixMap;
	}

}
