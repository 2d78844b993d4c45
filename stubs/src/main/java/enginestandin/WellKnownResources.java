// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.ArrayList;
import java.util.List;

import tech.pelnevan.jrdfox.logic.Datatype;

/**
 * The resources that every data store knows, with the resource IDs below the first user resource
 * ID. ID 0 is no value (an unbound variable); then come the RDF, RDFS and OWL IRIs that the
 * reasoner reads, then the IRIs of the datatypes.
 */
public final class WellKnownResources {

	protected static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	protected static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
	protected static final String OWL = "http://www.w3.org/2002/07/owl#";

	protected static final List<String> s_lexicalForms = new ArrayList<>();
	protected static final List<Datatype> s_datatypes = new ArrayList<>();

	static {
		add("", Datatype.INVALID_DATATYPE);
		for (String name : new String[] { "type", "first", "rest", "nil" })
			add(RDF + name, Datatype.IRI_REFERENCE);
		for (String name : new String[] { "subClassOf", "subPropertyOf", "domain", "range" })
			add(RDFS + name, Datatype.IRI_REFERENCE);
		for (String name : new String[] { "sameAs", "Thing", "Nothing" })
			add(OWL + name, Datatype.IRI_REFERENCE);
		for (Datatype datatype : Datatype.values())
			if (datatype.getIRI() != null)
				add(datatype.getIRI(), Datatype.IRI_REFERENCE);
	}

	private WellKnownResources() {
	}

	protected static void add(String lexicalForm, Datatype datatype) {
		s_lexicalForms.add(lexicalForm);
		s_datatypes.add(datatype);
	}

	/**
	 * @return the first user resource ID, which is the number of well-known resources.
	 */
	public static long getFirstUserResourceID() {
		return s_lexicalForms.size();
	}

	/**
	 * @param resourceID a resource ID below the first user resource ID.
	 * @return the lexical form of the resource.
	 */
	public static String getLexicalForm(int resourceID) {
		return s_lexicalForms.get(resourceID);
	}

	/**
	 * @param resourceID a resource ID below the first user resource ID.
	 * @return the datatype of the resource.
	 */
	public static Datatype getDatatype(int resourceID) {
		return s_datatypes.get(resourceID);
	}

}
