// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.irix.IRIException;
import org.apache.jena.irix.IRIx;
import org.apache.jena.vocabulary.RDFS;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.RuleCompilationException;
import tech.pelnevan.jrdfox.logic.LogicObject;
import tech.pelnevan.jrdfox.logic.datalog.Aggregate;
import tech.pelnevan.jrdfox.logic.datalog.BindAtom;
import tech.pelnevan.jrdfox.logic.datalog.BodyFormula;
import tech.pelnevan.jrdfox.logic.datalog.FilterAtom;
import tech.pelnevan.jrdfox.logic.datalog.Negation;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;

/**
 * Turns a Datalog rule, or an RDFS axiom, into the text of one SPARQL 1.1 update
 * <code>INSERT { head } WHERE { body }</code> with full IRIs, which the reasoner runs over the
 * facts until nothing new is derived. Triples of the default graph are triple patterns, a
 * <code>Quads</code> atom <code>(s, p, o, g)</code> is <code>GRAPH g { s p o }</code>, and an atom
 * of any other tuple table is a triple of the named graph that the table's IRI names. Filters,
 * binds, negations (<code>FILTER NOT EXISTS</code>) and aggregates (subqueries with
 * <code>GROUP BY</code>) keep the order in which the rule writes them.
 */
public final class RuleTranslator {

	protected static final Prefixes s_prefixes = Prefixes.s_emptyPrefixes;
	/** The aggregate functions of SPARQL 1.1, in upper case. */
	protected static final List<String> s_aggregateFunctions = List.of("COUNT", "SUM", "MIN", "MAX", "AVG", "SAMPLE", "GROUP_CONCAT");

	private RuleTranslator() {
	}

	/**
	 * Translates a rule into a SPARQL update that derives its head from its body once.
	 *
	 * @param rule a rule, as the Datalog parser builds it.
	 * @return the text of <code>INSERT { head } WHERE { body }</code>.
	 * @throws RuleCompilationException if the rule has an atom of a tuple table or an arity with no
	 *         graph form, a blank node in its head, or an aggregate that SPARQL cannot express.
	 */
	public static String translateRule(Rule rule) throws RuleCompilationException {
		StringBuilder builder = new StringBuilder("INSERT {");
		for (TupleTableAtom atom : rule.getHead()) {
			// A blank node in a template is a fresh one for each solution, not the labelled one.
			for (Term argument : atom.getArguments())
				if (argument instanceof BlankNode)
					throw new RuleCompilationException("The head atom '" + atom.toString(s_prefixes) + "' has a blank node, which a SPARQL update cannot insert.");
			appendTupleTableAtom(builder, atom);
		}
		builder.append(" } WHERE {");
		appendGroup(builder, rule.getBody());
		builder.append(" }");
		return builder.toString();
	}

	/**
	 * @param triple a triple.
	 * @return the rule of an axiom <code>C rdfs:subClassOf D</code> (<code>?x a C</code> gives
	 *         <code>?x a D</code>) or <code>P rdfs:subPropertyOf Q</code> (<code>?x P ?y</code> gives
	 *         <code>?x Q ?y</code>) between IRIs, or <code>null</code> if the triple is no such axiom.
	 */
	public static Rule getAxiomRule(Triple triple) {
		Node subject = triple.getSubject();
		Node object = triple.getObject();
		if (!subject.isURI() || !object.isURI())
			return null;
		Variable x = Variable.create("x");
		IRI sub = IRI.create(subject.getURI());
		IRI sup = IRI.create(object.getURI());
		if (triple.getPredicate().equals(RDFS.Nodes.subClassOf))
			return Rule.create(TupleTableAtom.rdf(x, IRI.RDF_TYPE, sup), TupleTableAtom.rdf(x, IRI.RDF_TYPE, sub));
		else if (triple.getPredicate().equals(RDFS.Nodes.subPropertyOf)) {
			Variable y = Variable.create("y");
			return Rule.create(TupleTableAtom.rdf(x, sup, y), TupleTableAtom.rdf(x, sub, y));
		}
		return null;
	}

	/**
	 * Appends the body formulas as the elements of one group graph pattern, in their order. A bind
	 * whose variable an earlier formula binds already becomes a test that the bound value is the
	 * computed one, since SPARQL does not let BIND rebind a variable.
	 */
	protected static void appendGroup(StringBuilder builder, List<? extends BodyFormula> formulas) throws RuleCompilationException {
		Set<Term> boundVariables = new HashSet<>();
		for (BodyFormula formula : formulas) {
			if (formula instanceof TupleTableAtom) {
				appendTupleTableAtom(builder, (TupleTableAtom) formula);
				boundVariables.addAll(formula.getArguments());
			}
			else if (formula instanceof FilterAtom) {
				builder.append(" FILTER(");
				append(builder, ((FilterAtom) formula).getExpression());
				builder.append(")");
			}
			else if (formula instanceof BindAtom) {
				BindAtom bindAtom = (BindAtom) formula;
				Variable variable = bindAtom.getBoundVariable();
				if (boundVariables.contains(variable)) {
					builder.append(" FILTER(sameTerm(");
					append(builder, variable);
					builder.append(", ");
					append(builder, bindAtom.getExpression());
					builder.append("))");
				}
				else {
					// A bind whose expression has no value binds nothing, so the body fails there.
					builder.append(" BIND(");
					append(builder, bindAtom.getExpression());
					builder.append(" AS ");
					append(builder, variable);
					builder.append(") FILTER(BOUND(");
					append(builder, variable);
					builder.append("))");
					boundVariables.add(variable);
				}
			}
			else if (formula instanceof Negation) {
				// The negation's own variables are local to NOT EXISTS; the others take the values
				// of the solution that it tests.
				builder.append(" FILTER NOT EXISTS {");
				appendGroup(builder, ((Negation) formula).getNegatedAtoms());
				builder.append(" }");
			}
			else if (formula instanceof Aggregate) {
				appendAggregate(builder, (Aggregate) formula);
				boundVariables.addAll(formula.getArguments());
			}
			else
				throw new RuleCompilationException("The body formula '" + formula.toString(s_prefixes) + "' cannot be translated into SPARQL.");
		}
	}

	/**
	 * Appends an aggregate as a subquery that groups the solutions of its atoms by its group
	 * variables and binds each aggregate's value.
	 */
	protected static void appendAggregate(StringBuilder builder, Aggregate aggregate) throws RuleCompilationException {
		if (aggregate.getGroupVariables().isEmpty() && aggregate.getAggregateBinds().isEmpty())
			throw new RuleCompilationException("The aggregate '" + aggregate.toString(s_prefixes) + "' has neither group variables nor aggregate functions.");
		builder.append(" { SELECT");
		for (Variable variable : aggregate.getGroupVariables()) {
			builder.append(" ");
			append(builder, variable);
		}
		for (Aggregate.Bind bind : aggregate.getAggregateBinds()) {
			FunctionCall functionCall = bind.m_first;
			if (!functionCall.isPrintedAsFunction() || !s_aggregateFunctions.contains(functionCall.getFunctionName().toUpperCase(Locale.ROOT)))
				throw new RuleCompilationException("The aggregate function '" + functionCall.toString(s_prefixes) + "' is none of " + String.join(", ", s_aggregateFunctions) + ".");
			builder.append(" (");
			append(builder, functionCall);
			builder.append(" AS ");
			append(builder, bind.m_second);
			builder.append(")");
		}
		builder.append(" WHERE {");
		appendGroup(builder, aggregate.getAggregatedAtoms());
		builder.append(" }");
		if (!aggregate.getGroupVariables().isEmpty()) {
			builder.append(" GROUP BY");
			for (Variable variable : aggregate.getGroupVariables()) {
				builder.append(" ");
				append(builder, variable);
			}
		}
		builder.append(" }");
	}

	/**
	 * Appends an atom as a triple pattern, or as a triple pattern in a <code>GRAPH</code> block;
	 * the same text serves as a pattern of the body and as a template of the head.
	 */
	protected static void appendTupleTableAtom(StringBuilder builder, TupleTableAtom atom) throws RuleCompilationException {
		TupleTableName tupleTableName = atom.getTupleTableName();
		List<Term> arguments = atom.getArguments();
		boolean isDefaultTriples = tupleTableName.equals(TupleTableName.DEFAULT_TRIPLES);
		boolean isQuads = tupleTableName.equals(TupleTableName.QUADS);
		if (isDefaultTriples && arguments.size() == 3)
			appendTriple(builder, arguments);
		else if (isQuads && arguments.size() == 4) {
			builder.append(" GRAPH ");
			appendTerm(builder, arguments.get(3));
			builder.append(" {");
			appendTriple(builder, arguments);
			builder.append(" }");
		}
		else if (!isDefaultTriples && !isQuads && arguments.size() == 3 && isAbsoluteIRI(tupleTableName.getName())) {
			builder.append(" GRAPH ");
			s_prefixes.encodeIRI(tupleTableName.getName(), builder::append);
			builder.append(" {");
			appendTriple(builder, arguments);
			builder.append(" }");
		}
		else
			throw new RuleCompilationException("The atom '" + atom.toString(s_prefixes) + "' cannot be translated into SPARQL: only atoms of " + TupleTableName.DEFAULT_TRIPLES.getName() + " with 3 arguments, of "
				+ TupleTableName.QUADS.getName() + " with 4 arguments, and of a named graph (an absolute IRI) with 3 arguments can.");
	}

	/**
	 * Jena would resolve a relative graph name against its base, so only an absolute IRI names a
	 * graph; built-in tuple tables such as <code>SKOLEM</code> are no graphs.
	 */
	protected static boolean isAbsoluteIRI(String name) {
		try {
			return IRIx.create(name).isAbsolute();
		}
		catch (IRIException exception) {
			return false;
		}
	}

	protected static void appendTriple(StringBuilder builder, List<Term> arguments) {
		for (int index = 0; index < 3; index++) {
			builder.append(" ");
			appendTerm(builder, arguments.get(index));
		}
		builder.append(" .");
	}

	/**
	 * Appends a term; a blank node (only in a body) is written <code>&lt;_:label&gt;</code>, Jena's
	 * form for the blank node with that label, since <code>_:label</code> in a pattern would be a
	 * variable.
	 */
	protected static void appendTerm(StringBuilder builder, Term term) {
		if (term instanceof BlankNode)
			builder.append("<_:").append(((BlankNode) term).getID()).append(">");
		else
			append(builder, term);
	}

	protected static void append(StringBuilder builder, LogicObject object) {
		object.toString(s_prefixes, builder);
	}

}
