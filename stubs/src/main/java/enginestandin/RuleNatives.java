// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor;
import tech.pelnevan.jrdfox.client.ImportResult;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.logic.datalog.Aggregate;
import tech.pelnevan.jrdfox.logic.datalog.BodyFormula;
import tech.pelnevan.jrdfox.logic.datalog.Negation;
import tech.pelnevan.jrdfox.logic.datalog.Rule;

/**
 * The natives of <code>local.LocalDataStoreConnection</code> for rules, axioms and the
 * materialization, which <code>stubs/native/standin.c</code> forwards here (each method has the
 * native's name and parameters). The reasoning itself is {@link Materialization}'s.
 * <p>
 * The materialization of a connection's content is brought up to date lazily (see
 * {@link DataStoreContent}), so reasoning is required exactly while a change of a read-write
 * transaction has not been read, nor committed, nor followed by {@link #nUpdateMaterialization}.
 * These three calls and {@link #nRecompileRules} work on the content that the connection reads, in
 * any transaction: they change how the content is reasoned over, not the content.
 */
public final class RuleNatives {

	private RuleNatives() {
	}

	/**
	 * @return {the text of each rule (one rule each, printed with no prefixes), its five flags in
	 *         the order that <code>RuleInfo</code>'s constructor takes them: whether it has a
	 *         negation, whether it has an aggregate, whether it was added internally (never here),
	 *         whether it was added by the user, and whether it was added by an axiom}; a rule of the
	 *         user that is also the rule of an axiom is listed once.
	 */
	public static Object[] nListRules(long dataStoreConnectionPtr) throws JRDFoxException {
		return DataStoreConnectionNatives.connection(dataStoreConnectionPtr).read(content -> {
			List<String> ruleTexts = new ArrayList<>();
			List<Boolean> flags = new ArrayList<>();
			Set<Rule> userRules = content.getRules();
			Set<Rule> axiomRules = DataStoreContent.getAllRules(List.of(), content.getAxioms());
			for (Rule rule : content.getAllRules()) {
				ruleTexts.add(rule.toString(Prefixes.s_emptyPrefixes));
				flags.add(has(rule, Negation.class));
				flags.add(has(rule, Aggregate.class));
				flags.add(false);
				flags.add(userRules.contains(rule));
				flags.add(axiomRules.contains(rule));
			}
			return new Object[] { ruleTexts.toArray(new String[0]), flags.toArray(new Boolean[0]) };
		});
	}

	protected static boolean has(Rule rule, Class<? extends BodyFormula> type) {
		for (BodyFormula formula : rule.getBody())
			if (type.isInstance(formula))
				return true;
		return false;
	}

	/**
	 * Adds or deletes the rules of a Datalog text (with no prefixes declared).
	 * 
	 * @param updateType the <code>UpdateType</code>'s value (addition or deletion).
	 * @return the data store version that the change is part of, as the library's interface
	 *         documents: the version committed, in an implicit transaction (unchanged when nothing
	 *         changed); the version the transaction started from, in an explicit one.
	 * @throws JRDFoxException a {@link ParsingException} if the text is not rules, a
	 *             <code>RuleCompilationException</code> if a rule to add cannot be applied.
	 */
	public static long nAddDeleteRules(long dataStoreConnectionPtr, int updateType, String ruleText) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		boolean addition = ImportNatives.isAddition(updateType);
		ParsedInput input = ParsedInput.readDatalog(ruleText, null, Prefixes.s_emptyPrefixes);
		if (!input.m_notifications.isEmpty()) {
			ParsedInput.Notification error = input.m_notifications.get(0);
			throw new ParsingException(error.m_line + ":" + error.m_column + ": " + error.m_message);
		}
		if (!input.m_facts.isEmpty())
			throw new ParsingException("The text holds facts, where only rules are expected.");
		connection.write(content -> content.change(addition, List.of(), input.m_rules));
		return connection.m_lastTransactionVersion;
	}

	/**
	 * Compiles the rules and axioms afresh; the materialization stays as it is.
	 */
	public static void nRecompileRules(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionNatives.connection(dataStoreConnectionPtr).read(content -> {
			content.recompileRules();
			return null;
		});
	}

	/**
	 * @return whether the materialization of the content that the connection reads is out of date.
	 */
	public static boolean nRequiresIncrementalReasoning(long dataStoreConnectionPtr) throws JRDFoxException {
		return DataStoreConnectionNatives.connection(dataStoreConnectionPtr).read(content -> !content.isMaterializationUpToDate());
	}

	public static void nUpdateMaterialization(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionNatives.connection(dataStoreConnectionPtr).read(content -> {
			content.updateMaterialization();
			return null;
		});
	}

	public static void nRecomputeMaterialization(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionNatives.connection(dataStoreConnectionPtr).read(content -> {
			content.recomputeMaterialization();
			return null;
		});
	}

	/**
	 * Adds or deletes, as axioms, the triples <code>C rdfs:subClassOf D</code> and
	 * <code>P rdfs:subPropertyOf Q</code> between IRIs of a graph, as queries read it then; other
	 * triples are not axioms. The second and third parameters (a flag and a string, which the
	 * library's interface calls bootstrap and arguments) are not needed.
	 * 
	 * @param sourceGraph <code>DefaultTriples</code> (the default graph) or the IRI of a named graph.
	 * @param updateType the <code>UpdateType</code>'s value (addition or deletion).
	 * @return the number of axioms read, and of those added or deleted.
	 */
	public static ImportResult nImportAxiomsFromTriples(long dataStoreConnectionPtr, String sourceGraph, boolean complex, String axioms, int updateType, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		boolean addition = ImportNatives.isAddition(updateType);
		Node graph = ImportNatives.getGraph(sourceGraph);
		ImportNotificationMonitor monitor = importNotificationMonitor == null ? ImportNotificationMonitor.s_nullMonitor : importNotificationMonitor;
		return connection.write(content -> {
			monitor.importProcessStarted();
			monitor.importJobStarted(0, sourceGraph);
			List<Triple> triples = content.readQueryView(view -> {
				List<Triple> found = new ArrayList<>();
				view.find(graph, Node.ANY, Node.ANY, Node.ANY).forEachRemaining(quad -> {
					if (RuleTranslator.getAxiomRule(quad.asTriple()) != null)
						found.add(quad.asTriple());
				});
				return found;
			});
			long changed = content.changeAxioms(addition, triples);
			monitor.importJobFinished(0);
			ImportResult result = new ImportResult(false, 0, 0, 0, 0, 0, 0, triples.size(), changed);
			monitor.importProcessFinished(result, Prefixes.s_emptyPrefixes);
			return result;
		});
	}

	/**
	 * Makes every fact that queries read explicit, and deletes all rules and axioms.
	 */
	public static void nClearRulesAxiomsExplicateFacts(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionNatives.connection(dataStoreConnectionPtr).write(content -> {
			content.explicate();
			return null;
		});
	}

}
