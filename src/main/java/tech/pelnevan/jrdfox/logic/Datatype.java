package tech.pelnevan.jrdfox.logic;

import java.util.HashMap;
import java.util.Map;

/**
 * The kinds of resources: IRIs, blank nodes, and literals of each supported datatype. The engine
 * reports datatypes as ordinals of {@link #values()}.
 */
public enum Datatype {

	INVALID_DATATYPE(null),
	IRI_REFERENCE(null),
	BLANK_NODE(null),
	XSD_STRING("http://www.w3.org/2001/XMLSchema#string"),
	RDF_PLAIN_LITERAL("http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral"),
	XSD_BOOLEAN("http://www.w3.org/2001/XMLSchema#boolean"),
	XSD_INTEGER("http://www.w3.org/2001/XMLSchema#integer"),
	XSD_DECIMAL("http://www.w3.org/2001/XMLSchema#decimal"),
	XSD_DOUBLE("http://www.w3.org/2001/XMLSchema#double"),
	XSD_FLOAT("http://www.w3.org/2001/XMLSchema#float"),
	XSD_LONG("http://www.w3.org/2001/XMLSchema#long"),
	XSD_INT("http://www.w3.org/2001/XMLSchema#int"),
	XSD_SHORT("http://www.w3.org/2001/XMLSchema#short"),
	XSD_BYTE("http://www.w3.org/2001/XMLSchema#byte"),
	XSD_NON_NEGATIVE_INTEGER("http://www.w3.org/2001/XMLSchema#nonNegativeInteger"),
	XSD_POSITIVE_INTEGER("http://www.w3.org/2001/XMLSchema#positiveInteger"),
	XSD_NON_POSITIVE_INTEGER("http://www.w3.org/2001/XMLSchema#nonPositiveInteger"),
	XSD_NEGATIVE_INTEGER("http://www.w3.org/2001/XMLSchema#negativeInteger"),
	XSD_UNSIGNED_LONG("http://www.w3.org/2001/XMLSchema#unsignedLong"),
	XSD_UNSIGNED_INT("http://www.w3.org/2001/XMLSchema#unsignedInt"),
	XSD_UNSIGNED_SHORT("http://www.w3.org/2001/XMLSchema#unsignedShort"),
	XSD_UNSIGNED_BYTE("http://www.w3.org/2001/XMLSchema#unsignedByte"),
	XSD_DATE_TIME("http://www.w3.org/2001/XMLSchema#dateTime"),
	XSD_DATE_TIME_STAMP("http://www.w3.org/2001/XMLSchema#dateTimeStamp"),
	XSD_TIME("http://www.w3.org/2001/XMLSchema#time"),
	XSD_DATE("http://www.w3.org/2001/XMLSchema#date"),
	XSD_G_YEAR_MONTH("http://www.w3.org/2001/XMLSchema#gYearMonth"),
	XSD_G_YEAR("http://www.w3.org/2001/XMLSchema#gYear"),
	XSD_G_MONTH_DAY("http://www.w3.org/2001/XMLSchema#gMonthDay"),
	XSD_G_DAY("http://www.w3.org/2001/XMLSchema#gDay"),
	XSD_G_MONTH("http://www.w3.org/2001/XMLSchema#gMonth"),
	XSD_DURATION("http://www.w3.org/2001/XMLSchema#duration"),
	XSD_YEAR_MONTH_DURATION("http://www.w3.org/2001/XMLSchema#yearMonthDuration"),
	XSD_DAY_TIME_DURATION("http://www.w3.org/2001/XMLSchema#dayTimeDuration");

	protected static final Datatype[] s_values = values();
	protected static final Map<String, Datatype> s_datatypesByIRI = new HashMap<>();

	static {
		for (Datatype datatype : s_values)
			if (datatype.m_IRI != null)
				s_datatypesByIRI.put(datatype.m_IRI, datatype);
	}

	protected final String m_IRI;

	private Datatype(String IRI) {
		m_IRI = IRI;
	}

	/**
	 * @return the IRI of this datatype, or <code>null</code> for the kinds that are not literals.
	 */
	public String getIRI() {
		return m_IRI;
	}

	/**
	 * @param IRI the IRI of a datatype.
	 * @return the datatype with that IRI, or {@link #INVALID_DATATYPE} when none has it.
	 */
	public static Datatype value(String IRI) {
		return s_datatypesByIRI.getOrDefault(IRI, INVALID_DATATYPE);
	}

	/**
	 * @param ordinal the ordinal of a datatype.
	 * @return the datatype with that ordinal.
	 */
	public static Datatype value(int ordinal) {
		return s_values[ordinal];
	}

}
