// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.jena.atlas.iterator.Iter;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.query.TxnType;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.sparql.core.DatasetGraphWrapper;
import org.apache.jena.sparql.core.GraphView;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.exec.UpdateExec;
import org.apache.jena.update.UpdateFactory;
import org.apache.jena.update.UpdateRequest;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.RuleCompilationException;
import tech.pelnevan.jrdfox.logic.datalog.Aggregate;
import tech.pelnevan.jrdfox.logic.datalog.BodyFormula;
import tech.pelnevan.jrdfox.logic.datalog.Negation;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Term;

/**
 * The materialization of a {@link DataStoreContent}: its explicit facts and the facts that its
 * rules (those of the user and those of its axioms) derive from them, in a Jena in-memory
 * transactional dataset, which queries read.
 * <p>
 * Each rule is compiled ({@link RuleTranslator}) into one SPARQL update
 * <code>INSERT { head } WHERE { body }</code>, kept until {@link #recompile} with the patterns of
 * its atoms, by which the rules are put into strata: a rule comes no earlier than the rules whose
 * head atoms may match one of its body atoms, and after them when that body atom is under a
 * negation or an aggregate, which must see all the facts it reads. Rules that depend on themselves
 * through a negation or an aggregate have no strata and are refused ({@link #compile}).
 * <p>
 * {@link #recompute} starts from the explicit facts and runs the updates stratum by stratum, each
 * stratum until none of its updates adds a fact (a naive fixpoint). The content marks the
 * materialization out of date on each change ({@link #invalidate}), and brings it up to date
 * ({@link #update}) when it is read and before a transaction commits, so committed content is
 * always up to date. Its methods hold this object's lock, since readers of committed content may
 * run concurrently; Jena's transactions keep what they read whole.
 */
public class Materialization {

	/**
	 * A rule as compiled: its update, and the patterns of its atoms, each {graph, subject,
	 * predicate, object} with <code>null</code> for a term that may be any (a variable, a blank
	 * node or a literal).
	 */
	protected static class CompiledRule {

		protected final UpdateRequest m_update;
		protected final List<Node[]> m_head;
		protected final List<Node[]> m_body;
		/** The atoms under a negation or an aggregate. */
		protected final List<Node[]> m_closedBody;

		protected CompiledRule(Rule rule) throws RuleCompilationException {
			String text = RuleTranslator.translateRule(rule);
			try {
				m_update = UpdateFactory.create(text);
			}
			catch (RuntimeException exception) {
				throw new RuleCompilationException("The rule '" + rule.toString(Prefixes.s_defaultPrefixes) + "' cannot be compiled: " + exception.getMessage(), exception);
			}
			m_head = new ArrayList<>();
			for (TupleTableAtom atom : rule.getHead())
				m_head.add(getPattern(atom));
			m_body = new ArrayList<>();
			m_closedBody = new ArrayList<>();
			addPatterns(rule.getBody(), m_body);
		}

		protected void addPatterns(List<? extends BodyFormula> formulas, List<Node[]> patterns) {
			for (BodyFormula formula : formulas)
				if (formula instanceof TupleTableAtom)
					patterns.add(getPattern((TupleTableAtom) formula));
				else if (formula instanceof Negation)
					addPatterns(((Negation) formula).getNegatedAtoms(), m_closedBody);
				else if (formula instanceof Aggregate)
					addPatterns(((Aggregate) formula).getAggregatedAtoms(), m_closedBody);
		}

		/**
		 * @return whether a head atom of the rule may match one of the patterns.
		 */
		protected boolean mayDerive(List<Node[]> patterns) {
			for (Node[] head : m_head)
				for (Node[] pattern : patterns)
					if (mayMatch(head, pattern))
						return true;
			return false;
		}

	}

	/** The explicit and the derived facts. */
	protected final DatasetGraph m_facts;
	/** The rules compiled so far. */
	protected final Map<Rule, CompiledRule> m_compiledRules;
	protected boolean m_upToDate;

	/**
	 * Makes the materialization of no facts and no rules.
	 */
	public Materialization() {
		m_facts = DatasetGraphFactory.createTxnMem();
		m_compiledRules = new HashMap<>();
		m_upToDate = true;
	}

	/**
	 * @return a copy of this materialization that can change without changing this one.
	 */
	public synchronized Materialization copy() throws JRDFoxException {
		Materialization copy = new Materialization();
		List<Quad> facts = new ArrayList<>();
		inTransaction(m_facts, TxnType.READ, () -> m_facts.find().forEachRemaining(facts::add));
		inTransaction(copy.m_facts, TxnType.WRITE, () -> facts.forEach(copy.m_facts::add));
		copy.m_compiledRules.putAll(m_compiledRules);
		copy.m_upToDate = m_upToDate;
		return copy;
	}

	/**
	 * @return the explicit and derived facts; they are those of the content only when
	 *         {@link #isUpToDate()}.
	 */
	public DatasetGraph getFacts() {
		return m_facts;
	}

	public synchronized boolean isUpToDate() {
		return m_upToDate;
	}

	/**
	 * Marks the materialization out of date, after a change of the content.
	 */
	public synchronized void invalidate() {
		m_upToDate = false;
	}

	/**
	 * Compiles the rules that are not compiled yet and puts all of them into strata; it forgets the
	 * rules compiled before that are not among them.
	 * 
	 * @param rules all the rules of the content (or all it is to have).
	 * @return the strata, in the order in which they are to run.
	 * @throws RuleCompilationException if a rule cannot be compiled, or the rules have no strata.
	 */
	public synchronized List<List<CompiledRule>> compile(Collection<Rule> rules) throws RuleCompilationException {
		Map<Rule, CompiledRule> compiledRules = new LinkedHashMap<>();
		for (Rule rule : rules) {
			CompiledRule compiledRule = m_compiledRules.get(rule);
			compiledRules.put(rule, compiledRule == null ? new CompiledRule(rule) : compiledRule);
		}
		m_compiledRules.clear();
		m_compiledRules.putAll(compiledRules);
		return stratify(new ArrayList<>(compiledRules.keySet()), new ArrayList<>(compiledRules.values()));
	}

	/**
	 * Compiles all the rules afresh, leaving the facts as they are.
	 */
	public synchronized void recompile(Collection<Rule> rules) throws RuleCompilationException {
		m_compiledRules.clear();
		compile(rules);
	}

	/**
	 * Recomputes the facts if they are out of date.
	 */
	public synchronized void update(Collection<Quad> explicitFacts, Collection<Rule> rules) throws JRDFoxException {
		if (!m_upToDate)
			recompute(explicitFacts, rules);
	}

	/**
	 * Recomputes the facts from the explicit facts, by the rules.
	 */
	public synchronized void recompute(Collection<Quad> explicitFacts, Collection<Rule> rules) throws JRDFoxException {
		List<List<CompiledRule>> strata = compile(rules);
		inTransaction(m_facts, TxnType.WRITE, () -> {
			m_facts.clear();
			explicitFacts.forEach(m_facts::add);
			for (List<CompiledRule> stratum : strata) {
				long count;
				do {
					count = Iter.count(m_facts.find());
					for (CompiledRule rule : stratum)
						UpdateExec.dataset(m_facts).update(rule.m_update).execute();
				} while (Iter.count(m_facts.find()) != count);
			}
		});
		m_upToDate = true;
	}

	/**
	 * @param explicitFacts the explicit facts.
	 * @return a dataset for SPARQL updates: their <code>WHERE</code> clauses read a copy of the
	 *         facts of this materialization (which must be up to date), and their changes go to
	 *         that copy, so that each update sees the changes of those before it, and to the
	 *         explicit facts. So an added fact that was derived becomes explicit, and a deleted fact
	 *         that is not explicit stays derived. Updates run on it in a write transaction of the
	 *         explicit facts.
	 */
	public synchronized DatasetGraph getUpdateView(DatasetGraph explicitFacts) throws JRDFoxException {
		DatasetGraph facts = DatasetGraphFactory.create();
		inTransaction(m_facts, TxnType.READ, () -> m_facts.find().forEachRemaining(facts::add));
		return new ExplicitWriter(facts, explicitFacts);
	}

	/**
	 * Puts rules into strata: each rule's stratum is the least that is no lower than that of each
	 * rule that may derive what it reads, and higher than that of each rule that may derive what it
	 * reads under a negation or an aggregate.
	 */
	protected static List<List<CompiledRule>> stratify(List<Rule> rules, List<CompiledRule> compiledRules) throws RuleCompilationException {
		int size = compiledRules.size();
		int[] strata = new int[size];
		int highest = 0;
		for (boolean changed = true; changed;) {
			changed = false;
			for (int to = 0; to < size; to++)
				for (int from = 0; from < size; from++) {
					CompiledRule deriver = compiledRules.get(from);
					int least = deriver.mayDerive(compiledRules.get(to).m_closedBody) ? strata[from] + 1 : deriver.mayDerive(compiledRules.get(to).m_body) ? strata[from] : 0;
					if (least > strata[to]) {
						// With no cycle through a negation or an aggregate, no stratum reaches the
						// number of rules.
						if (least >= size)
							throw new RuleCompilationException("The rules cannot be put into strata: the rule '" + rules.get(to).toString(Prefixes.s_defaultPrefixes) + "' depends on a cycle of rules through a negation or an aggregate.");
						strata[to] = least;
						highest = Math.max(highest, least);
						changed = true;
					}
				}
		}
		List<List<CompiledRule>> result = new ArrayList<>();
		for (int stratum = 0; stratum <= highest; stratum++)
			result.add(new ArrayList<>());
		for (int index = 0; index < size; index++)
			result.get(strata[index]).add(compiledRules.get(index));
		return result;
	}

	/**
	 * @return the pattern of an atom that the rule translator accepts.
	 */
	protected static Node[] getPattern(TupleTableAtom atom) {
		List<Term> arguments = atom.getArguments();
		TupleTableName tupleTableName = atom.getTupleTableName();
		Node graph;
		if (tupleTableName.equals(TupleTableName.DEFAULT_TRIPLES))
			graph = Quad.defaultGraphIRI;
		else if (tupleTableName.equals(TupleTableName.QUADS))
			graph = getNode(arguments.get(3));
		else
			graph = NodeFactory.createURI(tupleTableName.getName());
		return new Node[] { graph, getNode(arguments.get(0)), getNode(arguments.get(1)), getNode(arguments.get(2)) };
	}

	/**
	 * @return the IRI of a term, or <code>null</code> for a term that may be any; a literal counts
	 *         as any, since equal literal values may have different lexical forms.
	 */
	protected static Node getNode(Term term) {
		return term instanceof IRI ? NodeFactory.createURI(((IRI) term).getIRI()) : null;
	}

	protected static boolean mayMatch(Node[] pattern1, Node[] pattern2) {
		for (int index = 0; index < pattern1.length; index++)
			if (pattern1[index] != null && pattern2[index] != null && !pattern1[index].equals(pattern2[index]))
				return false;
		return true;
	}

	/**
	 * Runs code in a Jena transaction on a dataset, which is committed when the code ends normally;
	 * an exception of Jena's becomes a {@link JRDFoxException}.
	 */
	protected static void inTransaction(DatasetGraph dataset, TxnType type, Runnable code) throws JRDFoxException {
		dataset.begin(type);
		try {
			code.run();
			dataset.commit();
		}
		catch (RuntimeException exception) {
			throw new JRDFoxException(exception.getMessage(), exception);
		}
		finally {
			dataset.end();
		}
	}

	/**
	 * A dataset that reads the facts it wraps and writes both to them and to the explicit facts.
	 * Jena's update engine changes a dataset by its <code>add</code> and <code>delete</code>, and a
	 * graph of it (<code>CLEAR</code>, <code>DROP</code>, <code>COPY</code>...) through a view whose
	 * changes come back to those.
	 */
	protected static class ExplicitWriter extends DatasetGraphWrapper {

		protected final DatasetGraph m_explicitFacts;

		protected ExplicitWriter(DatasetGraph facts, DatasetGraph explicitFacts) {
			super(facts);
			m_explicitFacts = explicitFacts;
		}

		@Override
		public void add(Quad quad) {
			super.add(quad);
			m_explicitFacts.add(quad);
		}

		@Override
		public void add(Node graph, Node subject, Node predicate, Node object) {
			add(Quad.create(graph, subject, predicate, object));
		}

		@Override
		public void delete(Quad quad) {
			super.delete(quad);
			m_explicitFacts.delete(quad);
		}

		@Override
		public void delete(Node graph, Node subject, Node predicate, Node object) {
			delete(Quad.create(graph, subject, predicate, object));
		}

		@Override
		public void deleteAny(Node graph, Node subject, Node predicate, Node object) {
			List<Quad> quads = new ArrayList<>();
			find(graph, subject, predicate, object).forEachRemaining(quads::add);
			quads.forEach(this::delete);
		}

		@Override
		public void clear() {
			deleteAny(Node.ANY, Node.ANY, Node.ANY, Node.ANY);
		}

		@Override
		public Graph getDefaultGraph() {
			return GraphView.createDefaultGraph(this);
		}

		@Override
		public Graph getGraph(Node graph) {
			return GraphView.createNamedGraph(this, graph);
		}

		@Override
		public void addGraph(Node graphName, Graph graph) {
			graph.find().forEachRemaining(triple -> add(Quad.create(graphName, triple)));
		}

		@Override
		public void removeGraph(Node graph) {
			deleteAny(graph, Node.ANY, Node.ANY, Node.ANY);
		}

	}

}
