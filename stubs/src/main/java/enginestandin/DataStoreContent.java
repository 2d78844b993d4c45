// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.jena.atlas.iterator.Iter;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.TxnType;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFWriter;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.graph.GraphFactory;
import org.apache.jena.sparql.exec.UpdateExec;
import org.apache.jena.update.UpdateRequest;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.datalog.Rule;

/**
 * The content of a {@link DataStore}: its explicit facts, its rules, its axioms, and its
 * {@link Materialization} (the explicit facts and those that the rules and axioms derive).
 * <p>
 * The explicit facts are in a Jena in-memory transactional dataset: its default graph is the
 * <code>DefaultTriples</code> tuple table, and each named graph is a tuple table named by its IRI.
 * Every read and write of it runs in a Jena transaction. The rules are the Datalog rules that
 * imports and <code>addRules</code> read, kept as parsed. The axioms are the triples
 * <code>C rdfs:subClassOf D</code> and <code>P rdfs:subPropertyOf Q</code> between IRIs that
 * <code>importAxiomsFromTriples</code> read; each one is applied as the rule that
 * {@link RuleTranslator#getAxiomRule} makes of it.
 * <p>
 * A data store's committed content is never changed once installed: a transaction that writes works
 * on a {@link #copy()} (see {@link DataStoreConnectionState}). Queries, cursors, statements and
 * export read the materialization, through {@link #readQueryView}; every change goes through the
 * mutators here, and each one that changes something ends in {@link #changed()}, which marks the
 * materialization out of date. It is brought up to date when it is read, by
 * {@link #updateMaterialization()}, and before a transaction commits, so that the committed content
 * is up to date (were it not, its first reader would bring it up to date).
 */
public class DataStoreContent {

	/**
	 * Reads the facts of a query view, in a Jena read transaction.
	 */
	public static interface ViewReader<T> {

		T read(DatasetGraph view) throws JRDFoxException;

	}

	/** The dictionary of the data store, which gives the terms of added facts their IDs. */
	protected final Dictionary m_dictionary;
	protected final DatasetGraph m_facts;
	protected final Set<Rule> m_rules;
	/** The axioms, as the triples they were read from. */
	protected final Set<Triple> m_axioms;
	protected Materialization m_materialization;
	/** The named graphs created as tuple tables, by IRI, with their parameters. */
	protected final Map<String, Map<String, String>> m_tupleTables;
	/** Whether this content has changed since it was made (by {@link #copy()} or as new). */
	protected boolean m_changed;

	/**
	 * @param dictionary the dictionary of the data store.
	 */
	public DataStoreContent(Dictionary dictionary) {
		m_dictionary = dictionary;
		m_facts = DatasetGraphFactory.createTxnMem();
		m_rules = new LinkedHashSet<>();
		m_axioms = new LinkedHashSet<>();
		m_materialization = new Materialization();
		m_tupleTables = new TreeMap<>();
		m_changed = false;
	}

	/**
	 * @return a copy of this content that can be changed without changing this one.
	 */
	public DataStoreContent copy() throws JRDFoxException {
		DataStoreContent copy = new DataStoreContent(m_dictionary);
		Set<Quad> quads = getExplicitQuads();
		copy.write(() -> quads.forEach(copy.m_facts::add));
		copy.m_rules.addAll(m_rules);
		copy.m_axioms.addAll(m_axioms);
		copy.m_materialization = m_materialization.copy();
		copy.m_tupleTables.putAll(m_tupleTables);
		return copy;
	}

	/**
	 * @return whether this content has changed since it was made.
	 */
	public boolean hasChanged() {
		return m_changed;
	}

	/**
	 * Called at the end of each change that changed something.
	 */
	protected void changed() {
		m_changed = true;
		m_materialization.invalidate();
	}

	/**
	 * @return the facts that queries, cursors, statements and export read: the materialization,
	 *         brought up to date.
	 */
	public DatasetGraph getQueryView() throws JRDFoxException {
		updateMaterialization();
		return m_materialization.getFacts();
	}

	/**
	 * @return whether the materialization holds what the facts, rules and axioms derive (else the
	 *         next read brings it up to date).
	 */
	public boolean isMaterializationUpToDate() {
		return m_materialization.isUpToDate();
	}

	/**
	 * Brings the materialization up to date, if it is not.
	 */
	public void updateMaterialization() throws JRDFoxException {
		if (!m_materialization.isUpToDate())
			m_materialization.update(getExplicitQuads(), getAllRules());
	}

	/**
	 * Recomputes the materialization from the explicit facts, whether or not it is up to date.
	 */
	public void recomputeMaterialization() throws JRDFoxException {
		m_materialization.recompute(getExplicitQuads(), getAllRules());
	}

	/**
	 * Compiles the rules and axioms afresh, leaving the materialization as it is.
	 */
	public void recompileRules() throws JRDFoxException {
		m_materialization.recompile(getAllRules());
	}

	/**
	 * Reads the query view in a Jena read transaction (or in the transaction already open on it).
	 */
	public <T> T readQueryView(ViewReader<T> reader) throws JRDFoxException {
		DatasetGraph view = getQueryView();
		if (view.isInTransaction())
			return reader.read(view);
		view.begin(TxnType.READ);
		try {
			return reader.read(view);
		}
		finally {
			view.end();
		}
	}

	/**
	 * @return the number of facts in the query view.
	 */
	public long countTuples() throws JRDFoxException {
		return readQueryView(view -> Iter.count(view.find()));
	}

	/**
	 * @return the explicit facts (default graph quads have {@link Quad#defaultGraphIRI}).
	 */
	public Set<Quad> getExplicitQuads() throws JRDFoxException {
		Set<Quad> quads = new HashSet<>();
		read(() -> m_facts.find().forEachRemaining(quads::add));
		return quads;
	}

	public Set<Rule> getRules() {
		return Collections.unmodifiableSet(m_rules);
	}

	public Set<Triple> getAxioms() {
		return Collections.unmodifiableSet(m_axioms);
	}

	/**
	 * @return the rules that the materialization applies: the rules, then the rules of the axioms.
	 */
	public Set<Rule> getAllRules() {
		return getAllRules(m_rules, m_axioms);
	}

	protected static Set<Rule> getAllRules(Collection<Rule> rules, Collection<Triple> axioms) {
		Set<Rule> allRules = new LinkedHashSet<>(rules);
		for (Triple axiom : axioms)
			allRules.add(RuleTranslator.getAxiomRule(axiom));
		return allRules;
	}

	/**
	 * Adds or deletes facts and rules.
	 * 
	 * @param add whether to add them (else they are deleted).
	 * @param facts the facts; a default graph quad has {@link Quad#defaultGraphIRI}.
	 * @param rules the rules.
	 * @return the number of facts and the number of rules that were added or deleted (those
	 *         already there, or not there, do not count).
	 */
	public long[] change(boolean add, Collection<Quad> facts, Collection<Rule> rules) throws JRDFoxException {
		// Rules to be added must compile and go into strata with the others before anything changes.
		if (add && !m_rules.containsAll(rules)) {
			Set<Rule> newRules = new LinkedHashSet<>(m_rules);
			newRules.addAll(rules);
			m_materialization.compile(getAllRules(newRules, m_axioms));
		}
		long[] changed = new long[2];
		write(() -> {
			for (Quad fact : facts)
				if (m_facts.contains(fact) != add) {
					if (add)
						m_facts.add(fact);
					else
						m_facts.delete(fact);
					changed[0]++;
				}
		});
		if (add)
			m_dictionary.addTerms(facts);
		for (Rule rule : rules)
			if (add ? m_rules.add(rule) : m_rules.remove(rule))
				changed[1]++;
		if (changed[0] + changed[1] != 0)
			changed();
		return changed;
	}

	/**
	 * Runs SPARQL updates on the explicit facts; their <code>WHERE</code> clauses read the
	 * materialization, as queries do (see {@link Materialization#getUpdateView}).
	 * 
	 * @return the number of explicit facts that were added or deleted.
	 */
	public long update(UpdateRequest request) throws JRDFoxException {
		Set<Quad> before = getExplicitQuads();
		updateMaterialization();
		DatasetGraph view = m_materialization.getUpdateView(m_facts);
		write(() -> UpdateExec.dataset(view).update(request).execute());
		Set<Quad> after = getExplicitQuads();
		Set<Quad> added = new HashSet<>(after);
		added.removeAll(before);
		before.removeAll(after);
		m_dictionary.addTerms(added);
		long changed = added.size() + before.size();
		if (changed != 0)
			changed();
		return changed;
	}

	/**
	 * Adds or deletes axioms.
	 * 
	 * @param add whether to add them (else they are deleted).
	 * @param axioms triples, each of which {@link RuleTranslator#getAxiomRule} makes a rule of.
	 * @return the number of axioms that were added or deleted.
	 */
	public long changeAxioms(boolean add, Collection<Triple> axioms) throws JRDFoxException {
		// Axioms to be added must go into strata with the rules before anything changes.
		if (add && !m_axioms.containsAll(axioms)) {
			Set<Triple> newAxioms = new LinkedHashSet<>(m_axioms);
			newAxioms.addAll(axioms);
			m_materialization.compile(getAllRules(m_rules, newAxioms));
		}
		long changed = 0;
		for (Triple axiom : axioms)
			if (add ? m_axioms.add(axiom) : m_axioms.remove(axiom))
				changed++;
		if (changed != 0)
			changed();
		return changed;
	}

	/**
	 * Makes every fact of the materialization explicit, and deletes all rules and axioms.
	 */
	public void explicate() throws JRDFoxException {
		Set<Quad> facts = readQueryView(view -> Iter.toSet(view.find()));
		boolean hadRules = !m_rules.isEmpty() || !m_axioms.isEmpty();
		m_rules.clear();
		m_axioms.clear();
		change(true, facts, List.of());
		if (hadRules)
			changed();
	}

	/**
	 * Deletes all facts and, unless they are to be kept, all rules and axioms.
	 */
	public void clear(boolean keepRules) throws JRDFoxException {
		boolean[] hadContent = { !keepRules && !(m_rules.isEmpty() && m_axioms.isEmpty()) };
		read(() -> hadContent[0] |= !m_facts.isEmpty());
		write(m_facts::clear);
		if (!keepRules) {
			m_rules.clear();
			m_axioms.clear();
		}
		if (hadContent[0])
			changed();
	}

	/**
	 * @return the named graphs created as tuple tables (and not deleted since), by IRI, with their
	 *         parameters.
	 */
	public Map<String, Map<String, String>> getTupleTables() {
		return Collections.unmodifiableMap(m_tupleTables);
	}

	/**
	 * @return the IRIs of the named graphs that hold explicit facts.
	 */
	public Set<String> getGraphNames() throws JRDFoxException {
		Set<String> graphNames = new HashSet<>();
		read(() -> m_facts.listGraphNodes().forEachRemaining(graph -> {
			if (graph.isURI())
				graphNames.add(graph.getURI());
		}));
		return graphNames;
	}

	/**
	 * Creates a named graph as a tuple table, which exists from then on even while it holds no
	 * facts.
	 */
	public void createTupleTable(String graphName, Map<String, String> parameters) {
		m_tupleTables.put(graphName, parameters);
		changed();
	}

	/**
	 * Deletes a named graph: its explicit facts, and its tuple table if it was created.
	 */
	public void deleteTupleTable(String graphName) throws JRDFoxException {
		Node graph = NodeFactory.createURI(graphName);
		write(() -> m_facts.deleteAny(graph, Node.ANY, Node.ANY, Node.ANY));
		m_tupleTables.remove(graphName);
		changed();
	}

	/**
	 * Writes the content for {@link BinaryFormatNatives}: the number of created tuple tables, then
	 * each one's IRI ({@link BinaryFormatNatives#writeText}) and parameters
	 * ({@link BinaryFormatNatives#writeParameters}); the explicit facts as N-Quads, the rules as
	 * Datalog with every IRI in full, one rule a line, and the axioms as N-Triples (each
	 * {@link BinaryFormatNatives#writeText}).
	 */
	public void save(DataOutputStream output) throws JRDFoxException, IOException {
		output.writeInt(m_tupleTables.size());
		for (Map.Entry<String, Map<String, String>> tupleTable : m_tupleTables.entrySet()) {
			BinaryFormatNatives.writeText(output, tupleTable.getKey());
			BinaryFormatNatives.writeParameters(output, tupleTable.getValue());
		}
		ByteArrayOutputStream facts = new ByteArrayOutputStream();
		read(() -> RDFWriter.source(m_facts).lang(Lang.NQUADS).output(facts));
		BinaryFormatNatives.writeText(output, facts.toString(StandardCharsets.UTF_8));
		StringBuilder rules = new StringBuilder();
		for (Rule rule : m_rules)
			rules.append(rule.toString(Prefixes.s_emptyPrefixes)).append('\n');
		BinaryFormatNatives.writeText(output, rules.toString());
		Graph axioms = GraphFactory.createDefaultGraph();
		m_axioms.forEach(axioms::add);
		ByteArrayOutputStream axiomsText = new ByteArrayOutputStream();
		RDFWriter.source(axioms).lang(Lang.NTRIPLES).output(axiomsText);
		BinaryFormatNatives.writeText(output, axiomsText.toString(StandardCharsets.UTF_8));
	}

	/**
	 * Reads into this content, which must be new, what {@link #save} wrote.
	 */
	public void load(DataInputStream input) throws JRDFoxException, IOException {
		int numberOfTupleTables = input.readInt();
		for (int index = 0; index < numberOfTupleTables; index++)
			createTupleTable(BinaryFormatNatives.readText(input), Collections.unmodifiableMap(BinaryFormatNatives.readParameters(input)));
		ParsedInput facts = ParsedInput.readRDF(BinaryFormatNatives.readText(input), Lang.NQUADS, null, null, Quad.defaultGraphIRI);
		ParsedInput rules = ParsedInput.readDatalog(BinaryFormatNatives.readText(input), null, null);
		ParsedInput axioms = ParsedInput.readRDF(BinaryFormatNatives.readText(input), Lang.NTRIPLES, null, null, Quad.defaultGraphIRI);
		for (ParsedInput parsed : List.of(facts, rules, axioms))
			if (parsed.hasErrors())
				throw new JRDFoxException("The saved facts, rules or axioms cannot be read: " + parsed.m_notifications.get(0).m_message);
		change(true, facts.m_facts, rules.m_rules);
		List<Triple> axiomTriples = new ArrayList<>();
		for (Quad quad : axioms.m_facts)
			axiomTriples.add(quad.asTriple());
		changeAxioms(true, axiomTriples);
	}

	protected void read(Runnable reader) throws JRDFoxException {
		if (m_facts.isInTransaction())
			reader.run();
		else
			Materialization.inTransaction(m_facts, TxnType.READ, reader);
	}

	protected void write(Runnable writer) throws JRDFoxException {
		Materialization.inTransaction(m_facts, TxnType.WRITE, writer);
	}

}
