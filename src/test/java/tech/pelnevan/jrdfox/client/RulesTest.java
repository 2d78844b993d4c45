/*
 * Checks how Datalog rules and axioms drive reasoning in a data store: rules added with facts are
 * applied until nothing new follows, deleting rules or axioms takes away what only they derived,
 * and rules are listed with their features and origin. Further tests cover transactions that leave
 * the materialization out of date until it is updated, recomputed or committed, turning derived
 * facts into explicit ones, axioms read from triples, and rules the store refuses. Facts and rules
 * both go in through the inherited add helper.
 */
package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.exceptions.RuleCompilationException;
import tech.pelnevan.jrdfox.logic.datalog.Rule;

public class RulesTest extends DataStoreTestCase {

	/**
	 * A chain of three parent links, a to b to c to d.
	 */
	protected static final String PARENTS = "ex:a ex:parent ex:b . ex:b ex:parent ex:c . ex:c ex:parent ex:d .";
	/**
	 * The first rule copies each parent link and the second extends an ancestor link by one parent
	 * step, so together they give the transitive closure.
	 */
	protected static final String ANCESTOR_RULES = "ex:anc[?x, ?y] :- ex:parent[?x, ?y] . ex:anc[?x, ?z] :- ex:parent[?x, ?y], ex:anc[?y, ?z] .";
	protected static final String ANCESTORS = "SELECT ?x ?y WHERE { ?x ex:anc ?y }";

	@Override
	protected void declarePrefixes(Prefixes prefixes) {
		// rdfs: is declared for the subclass and subproperty triples that the axiom test reads.
		prefixes.declarePrefix("rdfs:", "http://www.w3.org/2000/01/rdf-schema#");
	}

	/**
	 * Answers of a query as strings, using this test's store and prefixes.
	 */
	protected List<String> answers(String query) throws JRDFoxException {
		return LocalServerSupport.answers(m_store, m_prefixes, query);
	}

	/**
	 * Maps each listed rule to one value, keeping the listing order, so a feature of all rules can
	 * be compared as one list.
	 */
	protected static <T> List<T> each(List<RuleInfo> rules, Function<RuleInfo, T> function) {
		return rules.stream().map(function).collect(Collectors.toList());
	}

	@Test
	public void rulesDeriveFactsToTheirFixpointUntilDeleted() throws Exception {
		add(PARENTS);
		ImportResult result = add(ANCESTOR_RULES);
		// Both rules are new, so both are processed and both change the store.
		assertEquals(2, result.getNumberOfProcessedRules());
		assertEquals(2, result.getNumberOfChangedRules());
		// The chain gives three direct pairs, two at distance two and one at distance three, six
		// in all.
		assertEquals(List.of("ex:a ex:b", "ex:a ex:c", "ex:a ex:d", "ex:b ex:c", "ex:b ex:d", "ex:c ex:d"), answers(ANCESTORS));
		// A deletion import takes the recursive rule away, and what only it derived.
		result = m_store.importData(UpdateType.DELETION, m_prefixes, "ex:anc[?x, ?z] :- ex:parent[?x, ?y], ex:anc[?y, ?z] .");
		assertEquals(1, result.getNumberOfChangedRules());
		// Only the non-recursive rule is left, so just the three parent links remain as ancestors.
		assertEquals(List.of("ex:a ex:b", "ex:b ex:c", "ex:c ex:d"), answers(ANCESTORS));
		// So does deleting the other rule; the version it returns is the one committed.
		long version = m_store.deleteRule(m_store.listRules().get(0).getRule());
		assertEquals(m_store.getDataStoreVersion(), version);
		assertEquals(List.of(), answers(ANCESTORS));
		assertEquals(List.of(), m_store.listRules());
	}

	@Test
	public void listedRulesAndTheMaterializationFollowTheRules() throws Exception {
		add("ex:a ex:p ex:b . ex:c ex:p ex:d , ex:e . ex:c a ex:E .");
		add("ex:C[?x] :- ex:p[?x, ?y], NOT ex:E[?x] . ex:n[?x, ?k] :- AGGREGATE(ex:p[?x, ?y] ON ?x BIND COUNT(?y) AS ?k) .");
		List<RuleInfo> infos = m_store.listRules();
		// The listed text has no space after commas inside atoms and ends each rule with a full
		// stop.
		assertEquals(List.of("ex:C[?x] :- ex:p[?x,?y], NOT ex:E[?x].", "ex:n[?x,?k] :- AGGREGATE(ex:p[?x,?y] ON ?x BIND COUNT(?y) AS ?k)."), each(infos, info -> info.getRule().toString(m_prefixes)));
		assertEquals(List.of(true, false), each(infos, RuleInfo::hasNegation));
		assertEquals(List.of(false, true), each(infos, RuleInfo::hasAggregation));
		assertEquals(List.of(true, true), each(infos, RuleInfo::isAddedByUser));
		assertEquals(List.of(false, false), each(infos, info -> info.isAddedByAxioms() || info.isAddedInternally()));
		// ex:n counts the ex:p objects of each subject, 1 for ex:a and 2 for ex:c.
		assertEquals(List.of("ex:a 1", "ex:c 2"), answers("SELECT ?x ?k WHERE { ?x ex:n ?k }"));
		// Changes in a transaction leave the materialization behind until it is brought up to date.
		assertFalse(m_store.requiresIncrementalReasoning());
		List<Rule> rules = each(infos, RuleInfo::getRule);
		m_store.beginTransaction(TransactionType.READ_WRITE);
		// deleteRules returns the version the store reports at that point within the open
		// transaction.
		assertEquals(m_store.getDataStoreVersion(), m_store.deleteRules(rules));
		// The deletion leaves derived facts in place until reasoning catches up.
		assertTrue(m_store.requiresIncrementalReasoning());
		m_store.updateMaterialization();
		assertFalse(m_store.requiresIncrementalReasoning());
		// After the update, no fact derived by either rule remains.
		assertEquals(List.of(), answers("SELECT ?x WHERE { { ?x a ex:C } UNION { ?x ex:n ?k } }"));
		m_store.addRule(rules.get(0));
		// Recompiling the rules does not recompute the materialization; recomputing does.
		m_store.recompileRules();
		// Adding a rule and recompiling still leave the materialization out of date.
		assertTrue(m_store.requiresIncrementalReasoning());
		m_store.recomputeMaterialization();
		assertFalse(m_store.requiresIncrementalReasoning());
		// ex:a is an ex:C because it has an ex:p and is not an ex:E, while ex:c is excluded by its
		// ex:E fact.
		assertEquals(List.of("ex:a"), answers("SELECT ?x WHERE { ?x a ex:C }"));
		// The commit brings it up to date.
		m_store.addRule(rules.get(1));
		m_store.commitTransaction();
		assertFalse(m_store.requiresIncrementalReasoning());
		// After the commit both rules are back, in their listing order.
		assertEquals(rules, each(m_store.listRules(), RuleInfo::getRule));
	}

	@Test
	public void explicatingKeepsTheDerivedFactsAsExplicitOnes() throws Exception {
		add("ex:a ex:parent ex:b . ex:b ex:parent ex:c .");
		add(ANCESTOR_RULES);
		List<String> derived = List.of("ex:a ex:anc ex:b", "ex:a ex:anc ex:c", "ex:b ex:anc ex:c");
		String triples = "SELECT ?s ?p ?o WHERE { ?s ?p ?o FILTER(?p = ex:anc) }";
		// The facts parameter picks derived or explicit facts; before explication all three ex:anc
		// triples are derived and none is explicit.
		assertEquals(derived, LocalServerSupport.answers(m_store, m_prefixes, triples, Map.of("facts", "derived")));
		assertEquals(List.of(), LocalServerSupport.answers(m_store, m_prefixes, triples, Map.of("facts", "explicit")));
		// Removes the rules and axioms while keeping what they derived as explicit facts, which is
		// why listRules is empty and the three triples switch from derived to explicit.
		m_store.clearRulesAxiomsExplicateFacts();
		assertEquals(List.of(), m_store.listRules());
		assertEquals(derived, LocalServerSupport.answers(m_store, m_prefixes, triples, Map.of("facts", "explicit")));
		assertEquals(List.of(), LocalServerSupport.answers(m_store, m_prefixes, triples, Map.of("facts", "derived")));
		// They no longer rest on the facts they were derived from.
		m_store.importData(UpdateType.DELETION, m_prefixes, "ex:a ex:parent ex:b .");
		// Deleting the first parent link no longer removes the ancestor links that were derived
		// from it.
		assertEquals(List.of("ex:a ex:b", "ex:a ex:c", "ex:b ex:c"), answers(ANCESTORS));
		// A facts value other than derived or explicit is refused.
		assertThrows(JRDFoxException.class, () -> LocalServerSupport.answers(m_store, m_prefixes, triples, Map.of("facts", "some")));
	}

	@Test
	public void axiomsFromTriplesDeriveFacts() throws Exception {
		add("ex:Dog rdfs:subClassOf ex:Animal . ex:hasSon rdfs:subPropertyOf ex:hasChild . ex:C rdfs:subClassOf [ a ex:Restriction ] . ex:rex a ex:Dog . ex:tom ex:hasSon ex:bob .");
		ImportResult result = m_store.importAxiomsFromTriples("DefaultTriples", false, null, UpdateType.ADDITION);
		// Two axioms are processed, the subclass triple from ex:Dog to ex:Animal and the
		// subproperty triple; the subclass triple whose object is a blank node yields no rule.
		assertEquals(2, result.getNumberOfProcessedAxioms());
		assertEquals(2, result.getNumberOfChangedAxioms());
		assertEquals(List.of("ex:rex"), answers("SELECT ?x WHERE { ?x a ex:Animal }"));
		assertEquals(List.of("ex:tom ex:bob"), answers("SELECT ?x ?y WHERE { ?x ex:hasChild ?y }"));
		List<RuleInfo> infos = m_store.listRules();
		assertEquals(List.of("ex:Animal[?x] :- ex:Dog[?x].", "ex:hasChild[?x,?y] :- ex:hasSon[?x,?y]."), each(infos, info -> info.getRule().toString(m_prefixes)));
		// These rules are marked as added by axioms and not by the user.
		assertEquals(List.of(true, true), each(infos, info -> info.isAddedByAxioms() && !info.isAddedByUser()));
		// The axioms stay when their triples go, and go by a deletion.
		m_store.importData(UpdateType.DELETION, m_prefixes, "ex:Dog rdfs:subClassOf ex:Animal .");
		// The derived fact stays after its triple is deleted, because the axiom and its rule
		// remain.
		assertEquals(List.of("ex:rex"), answers("SELECT ?x WHERE { ?x a ex:Animal }"));
		add("ex:Dog rdfs:subClassOf ex:Animal .");
		// With the triple added back, a deletion import of axioms from DefaultTriples removes both
		// axioms and what they derived.
		result = m_store.importAxiomsFromTriples("DefaultTriples", false, null, UpdateType.DELETION);
		assertEquals(2, result.getNumberOfChangedAxioms());
		assertEquals(List.of(), answers("SELECT ?x WHERE { { ?x a ex:Animal } UNION { ?x ex:hasChild ?y } }"));
	}

	@Test
	public void rulesThatCannotBeAppliedAreRefused() throws Exception {
		add("ex:a a ex:D .");
		// A rule with a syntax error fails to parse before any compilation.
		assertThrows(ParsingException.class, () -> add("ex:C[?x] :- ex:D[?x] ,, ."));
		// An atom of a tuple table with no graph, a blank node in a head, and rules that depend on
		// themselves through a negation.
		for (String rules : new String[] { "ex:T(?x) :- ex:D[?x] .", "ex:p[_:b, ?x] :- ex:D[?x] .", "ex:A[?x] :- ex:D[?x], NOT ex:B[?x] . ex:B[?x] :- ex:D[?x], NOT ex:A[?x] ." })
			assertThrows(RuleCompilationException.class, () -> add(rules), rules);
		// None of the refused rules stays in the store.
		assertEquals(List.of(), m_store.listRules());
		// In a transaction, the failed change requires rollback.
		m_store.beginTransaction(TransactionType.READ_WRITE);
		assertThrows(RuleCompilationException.class, () -> add("ex:T(?x) :- ex:D[?x] ."));
		// The failed import marks the transaction, so it can only be rolled back.
		assertTrue(m_store.transactionRequiresRollback());
		m_store.rollbackTransaction();
		// The ex:a ex:D fact added before the transaction survives the rollback.
		assertEquals(List.of("ex:a"), answers("SELECT ?x WHERE { ?x a ex:D }"));
	}

}
