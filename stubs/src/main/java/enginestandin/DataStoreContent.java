// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.jena.atlas.iterator.Iter;
import org.apache.jena.query.TxnType;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.exec.UpdateExec;
import org.apache.jena.update.UpdateRequest;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.datalog.Rule;

/**
 * The content of a {@link DataStore}: its explicit facts and its rules.
 * <p>
 * The explicit facts are in a Jena in-memory transactional dataset: its default graph is the
 * <code>DefaultTriples</code> tuple table, and each named graph is a tuple table named by its IRI.
 * Every read and write of it runs in a Jena transaction. The rules are the Datalog rules that
 * imports read, kept as parsed.
 * <p>
 * A data store's committed content is never changed once installed: a transaction that writes works
 * on a {@link #copy()} (see {@link DataStoreConnectionState}). Queries, cursors, statements and
 * export read through {@link #readQueryView}, which for now reads the explicit facts; every change
 * goes through the mutators here, and each one that changes something ends in {@link #changed()}.
 * So the reasoner can make {@link #getQueryView()} the explicit and derived facts, recomputed in
 * {@link #changed()}.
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
	/** Whether this content has changed since it was made (by {@link #copy()} or as new). */
	protected boolean m_changed;

	/**
	 * @param dictionary the dictionary of the data store.
	 */
	public DataStoreContent(Dictionary dictionary) {
		m_dictionary = dictionary;
		m_facts = DatasetGraphFactory.createTxnMem();
		m_rules = new LinkedHashSet<>();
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
	}

	/**
	 * @return the facts that queries, cursors, statements and export read: for now the explicit
	 *         facts.
	 */
	public DatasetGraph getQueryView() {
		return m_facts;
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
	 * Runs SPARQL updates on the explicit facts (their <code>WHERE</code> clauses read the explicit
	 * facts too).
	 * 
	 * @return the number of facts that were added or deleted.
	 */
	public long update(UpdateRequest request) throws JRDFoxException {
		Set<Quad> before = getExplicitQuads();
		write(() -> UpdateExec.dataset(m_facts).update(request).execute());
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
	 * Deletes all facts and, unless they are to be kept, all rules.
	 */
	public void clear(boolean keepRules) throws JRDFoxException {
		boolean[] hadContent = { !keepRules && !m_rules.isEmpty() };
		read(() -> hadContent[0] |= !m_facts.isEmpty());
		write(m_facts::clear);
		if (!keepRules)
			m_rules.clear();
		if (hadContent[0])
			changed();
	}

	protected void read(Runnable reader) throws JRDFoxException {
		if (m_facts.isInTransaction())
			reader.run();
		else
			inTransaction(TxnType.READ, reader);
	}

	protected void write(Runnable writer) throws JRDFoxException {
		inTransaction(TxnType.WRITE, writer);
	}

	/**
	 * Runs code in a Jena transaction on the explicit facts, which is committed when the code ends
	 * normally; an exception of Jena's becomes a {@link JRDFoxException}.
	 */
	protected void inTransaction(TxnType type, Runnable code) throws JRDFoxException {
		m_facts.begin(type);
		try {
			code.run();
			m_facts.commit();
		}
		catch (RuntimeException exception) {
			throw new JRDFoxException(exception.getMessage(), exception);
		}
		finally {
			m_facts.end();
		}
	}

}
