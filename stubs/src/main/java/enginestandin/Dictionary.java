// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jena.datatypes.TypeMapper;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.sparql.core.Quad;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Term;

/**
 * The dictionary of a {@link DataStore}: it gives each RDF term (a Jena {@link Node}) a resource ID,
 * when a fact that holds it is added (by any transaction, even one then rolled back) or an answer
 * holds it. The well-known resources ({@link WellKnownResources}) keep their IDs; every
 * other term gets the next ID from {@link WellKnownResources#getFirstUserResourceID()} up. An ID is
 * never given to another term, nor dropped, for the life of the data store (not by clearing, nor by
 * compacting), so IDs never change their meaning; the version moves on whenever terms are added, as
 * the library's <code>DataStoreConnection.getDictionaryVersion</code> documents.
 * <p>
 * A term is seen by the library as a lexical form and a {@link Datatype}: an IRI is
 * {@link Datatype#IRI_REFERENCE} with the IRI; a blank node is {@link Datatype#BLANK_NODE} with its
 * label; a language-tagged literal is {@link Datatype#RDF_PLAIN_LITERAL} with <code>text@lang</code>;
 * a literal of another datatype has that datatype (<code>xsd:string</code> is
 * {@link Datatype#XSD_STRING}). A literal whose datatype {@link Datatype} does not list is kept in
 * the data store as it is, but the library sees it as {@link Datatype#INVALID_DATATYPE} with its
 * lexical form, since that is all the library can hold.
 */
public class Dictionary {

	protected final Map<Node, Long> m_resourceIDs;
	/** The terms of the IDs from the first user resource ID up, in ID order. */
	protected final List<Node> m_nodes;
	protected long m_version;

	public Dictionary() {
		m_resourceIDs = new HashMap<>();
		m_nodes = new ArrayList<>();
		m_version = 1;
		for (int resourceID = 1; resourceID < WellKnownResources.getFirstUserResourceID(); resourceID++)
			if (WellKnownResources.getDatatype(resourceID) == Datatype.IRI_REFERENCE)
				m_resourceIDs.put(NodeFactory.createURI(WellKnownResources.getLexicalForm(resourceID)), (long) resourceID);
	}

	public synchronized long getVersion() {
		return m_version;
	}

	/**
	 * @return the least resource ID that no term has been given.
	 */
	public synchronized long getEndResourceID() {
		return WellKnownResources.getFirstUserResourceID() + m_nodes.size();
	}

	/**
	 * Writes the resource IDs of terms, giving new terms new IDs.
	 * 
	 * @param nodes the terms; <code>null</code> stands for no value (an unbound variable), ID 0.
	 * @param resourceIDs receives the IDs.
	 * @param offset the index in <code>resourceIDs</code> of the first one.
	 */
	public synchronized void getResourceIDs(Node[] nodes, long[] resourceIDs, int offset) {
		for (int index = 0; index < nodes.length; index++) {
			Node node = nodes[index];
			if (node == null)
				resourceIDs[offset + index] = 0;
			else {
				Long resourceID = m_resourceIDs.get(node);
				if (resourceID == null) {
					resourceID = getEndResourceID();
					m_resourceIDs.put(node, resourceID);
					m_nodes.add(node);
					m_version++;
				}
				resourceIDs[offset + index] = resourceID;
			}
		}
	}

	/**
	 * Gives IDs to the terms of facts (and to the names of their named graphs) that have none yet.
	 */
	public synchronized void addTerms(Iterable<Quad> facts) {
		long[] resourceIDs = new long[4];
		for (Quad fact : facts)
			getResourceIDs(new Node[] { fact.getSubject(), fact.getPredicate(), fact.getObject(), fact.isDefaultGraph() ? null : fact.getGraph() }, resourceIDs, 0);
	}

	/**
	 * Resolves resource IDs in the packing that the library's <code>LocalDictionary</code> reads: each
	 * <code>resourceIDs[i]</code> from <code>from</code> is overwritten by
	 * <code>(length &lt;&lt; 8) | datatypeOrdinal</code>, or -1 when the ID is unknown, and the lexical
	 * forms go end to end into <code>buffer</code> from 0.
	 * 
	 * @return the index reached: <code>to</code>, or the first index whose lexical form did not fit.
	 * @throws JRDFoxException if a single lexical form is longer than the whole buffer.
	 */
	public synchronized int resolve(long[] resourceIDs, int from, int to, char[] buffer, int bufferSize, long[] versionHolder) throws JRDFoxException {
		versionHolder[0] = m_version;
		int bufferPosition = 0;
		for (int index = from; index < to; index++) {
			long resourceID = resourceIDs[index];
			String lexicalForm;
			Datatype datatype;
			if (0 <= resourceID && resourceID < WellKnownResources.getFirstUserResourceID()) {
				lexicalForm = WellKnownResources.getLexicalForm((int) resourceID);
				datatype = WellKnownResources.getDatatype((int) resourceID);
			}
			else {
				Node node = getNode(resourceID);
				if (node == null) {
					resourceIDs[index] = -1;
					continue;
				}
				lexicalForm = getLexicalForm(node);
				datatype = getDatatype(node);
			}
			if (bufferPosition + lexicalForm.length() > bufferSize) {
				if (index == from)
					throw new JRDFoxException("The lexical form of resource " + resourceID + " is longer than the buffer of " + bufferSize + " characters.");
				return index;
			}
			lexicalForm.getChars(0, lexicalForm.length(), buffer, bufferPosition);
			bufferPosition += lexicalForm.length();
			resourceIDs[index] = ((long) lexicalForm.length() << 8) | datatype.ordinal();
		}
		return to;
	}

	/**
	 * @return the term of a user resource ID, or <code>null</code> when no term has it.
	 */
	public synchronized Node getNode(long resourceID) {
		long index = resourceID - WellKnownResources.getFirstUserResourceID();
		return 0 <= index && index < m_nodes.size() ? m_nodes.get((int) index) : null;
	}

	/**
	 * @param node an IRI, blank node or literal.
	 * @return its lexical form as the library sees it.
	 */
	public static String getLexicalForm(Node node) {
		if (node.isURI())
			return node.getURI();
		else if (node.isBlank())
			return node.getBlankNodeLabel();
		else if (node.getLiteralLanguage().isEmpty())
			return node.getLiteralLexicalForm();
		else
			return node.getLiteralLexicalForm() + "@" + node.getLiteralLanguage();
	}

	/**
	 * @param node an IRI, blank node or literal.
	 * @return its datatype as the library sees it.
	 */
	public static Datatype getDatatype(Node node) {
		if (node.isURI())
			return Datatype.IRI_REFERENCE;
		else if (node.isBlank())
			return Datatype.BLANK_NODE;
		else if (!node.getLiteralLanguage().isEmpty())
			return Datatype.RDF_PLAIN_LITERAL;
		else
			return Datatype.value(node.getLiteralDatatypeURI());
	}

	/**
	 * @param lexicalForm a lexical form.
	 * @param datatype its datatype, other than {@link Datatype#INVALID_DATATYPE}.
	 * @param blankNodes the blank nodes of the input so far by label; new labels are added.
	 * @return the term.
	 */
	public static Node toNode(String lexicalForm, Datatype datatype, Map<String, Node> blankNodes) {
		switch (datatype) {
		case IRI_REFERENCE:
			return NodeFactory.createURI(lexicalForm);
		case BLANK_NODE:
			return blankNodes.computeIfAbsent(lexicalForm, label -> NodeFactory.createBlankNode());
		case XSD_STRING:
			return NodeFactory.createLiteralString(lexicalForm);
		case RDF_PLAIN_LITERAL: {
			int at = lexicalForm.lastIndexOf('@');
			if (at == -1 || at == lexicalForm.length() - 1)
				return NodeFactory.createLiteralString(at == -1 ? lexicalForm : lexicalForm.substring(0, at));
			return NodeFactory.createLiteralLang(lexicalForm.substring(0, at), lexicalForm.substring(at + 1));
		}
		default:
			return NodeFactory.createLiteralDT(lexicalForm, TypeMapper.getInstance().getSafeTypeByName(datatype.getIRI()));
		}
	}

	/**
	 * @param term a term of a Datalog fact.
	 * @param blankNodes the blank nodes of the input so far by label; new labels are added.
	 * @return the RDF term.
	 * @throws JRDFoxException if the term is a variable, an expression or <code>UNDEF</code>.
	 */
	public static Node toNode(Term term, Map<String, Node> blankNodes) throws JRDFoxException {
		if (term instanceof IRI)
			return toNode(((IRI) term).getIRI(), Datatype.IRI_REFERENCE, blankNodes);
		else if (term instanceof BlankNode)
			return toNode(((BlankNode) term).getID(), Datatype.BLANK_NODE, blankNodes);
		else if (term instanceof Literal && ((Literal) term).getDatatype() != Datatype.INVALID_DATATYPE)
			return toNode(((Literal) term).getLexicalForm(), ((Literal) term).getDatatype(), blankNodes);
		throw new JRDFoxException("A fact can hold only IRIs, blank nodes and literals, not '" + term + "'.");
	}

}
