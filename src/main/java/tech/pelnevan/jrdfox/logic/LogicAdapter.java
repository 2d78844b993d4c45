/*
 * Supplies a do-nothing base implementation of the visitor interface, one method for each of the
 * 37 classes that interface names, each ignoring its argument and returning null. A subclass
 * overrides only the classes it handles and inherits null for the rest, so visiting an unhandled
 * object yields null rather than an error. No method here looks inside its argument, so nothing is
 * traversed by default: a subclass that must reach, say, the parts of a rule has to call accept on
 * those parts itself and combine the results.
 */
package tech.pelnevan.jrdfox.logic;

import tech.pelnevan.jrdfox.logic.datalog.Aggregate;
import tech.pelnevan.jrdfox.logic.datalog.BindAtom;
import tech.pelnevan.jrdfox.logic.datalog.FilterAtom;
import tech.pelnevan.jrdfox.logic.datalog.Negation;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.path.AlternativePath;
import tech.pelnevan.jrdfox.logic.sparql.path.CountingPath;
import tech.pelnevan.jrdfox.logic.sparql.path.InversePath;
import tech.pelnevan.jrdfox.logic.sparql.path.NegativePath;
import tech.pelnevan.jrdfox.logic.sparql.path.ResourcePath;
import tech.pelnevan.jrdfox.logic.sparql.path.SequencePath;
import tech.pelnevan.jrdfox.logic.sparql.pattern.BindPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.DisjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.FilterPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.MinusPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.OptionalPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.PathPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ServicePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.SubselectPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TriplePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TupleTablePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;
import tech.pelnevan.jrdfox.logic.sparql.statement.ConstructQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.DeleteInsertUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.GraphUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.LoadUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;

/**
 * A visitor whose every <code>visit</code> method does nothing and returns <code>null</code>;
 * subclasses override the methods of the classes they handle.
 *
 * @param <E> the type of the result of a visit.
 */
public class LogicAdapter<E> implements LogicVisitor<E> {

	/**
	 * Datalog group, seven methods; overriding visit(Rule) alone does not reach the rule's parts,
	 * since nothing here walks into them.
	 */
	@Override
	public E visit(Aggregate aggregate) {
		// Because null is also the default answer, a subclass that returns null on purpose cannot
		// be told apart from one that never overrode this method.
		return null;
	}

	@Override
	public E visit(BindAtom bindAtom) {
		return null;
	}

	@Override
	public E visit(FilterAtom filterAtom) {
		return null;
	}

	@Override
	public E visit(Negation negation) {
		return null;
	}

	@Override
	public E visit(Rule rule) {
		return null;
	}

	@Override
	public E visit(TupleTableAtom tupleTableAtom) {
		return null;
	}

	@Override
	public E visit(TupleTableName tupleTableName) {
		return null;
	}

	/**
	 * Expression group: the argument is never dereferenced, so passing null returns null rather
	 * than throwing.
	 */
	@Override
	public E visit(BlankNode blankNode) {
		return null;
	}

	@Override
	public E visit(ExistenceExpression existenceExpression) {
		return null;
	}

	@Override
	public E visit(FunctionCall functionCall) {
		return null;
	}

	@Override
	public E visit(IRI iri) {
		return null;
	}

	@Override
	public E visit(Literal literal) {
		return null;
	}

	@Override
	public E visit(Variable variable) {
		return null;
	}

	/**
	 * Property path group: a subclass that folds a path into one value must recurse into the
	 * sub-paths through accept, as the default stops at the outer path.
	 */
	@Override
	public E visit(AlternativePath alternativePath) {
		return null;
	}

	@Override
	public E visit(CountingPath countingPath) {
		return null;
	}

	@Override
	public E visit(InversePath inversePath) {
		return null;
	}

	@Override
	public E visit(NegativePath negativePath) {
		return null;
	}

	@Override
	public E visit(ResourcePath resourcePath) {
		return null;
	}

	@Override
	public E visit(SequencePath sequencePath) {
		return null;
	}

	/**
	 * Pattern group, thirteen methods; code holding an object only as a LogicObject must call its
	 * accept method, since no visit overload takes LogicObject.
	 */
	@Override
	public E visit(BindPattern bindPattern) {
		return null;
	}

	@Override
	public E visit(ConjunctionPattern conjunctionPattern) {
		return null;
	}

	@Override
	public E visit(DisjunctionPattern disjunctionPattern) {
		return null;
	}

	@Override
	public E visit(FilterPattern filterPattern) {
		return null;
	}

	@Override
	public E visit(GraphPattern graphPattern) {
		return null;
	}

	@Override
	public E visit(MinusPattern minusPattern) {
		return null;
	}

	@Override
	public E visit(OptionalPattern optionalPattern) {
		return null;
	}

	@Override
	public E visit(PathPattern pathPattern) {
		return null;
	}

	@Override
	public E visit(ServicePattern servicePattern) {
		return null;
	}

	@Override
	public E visit(SubselectPattern subselectPattern) {
		return null;
	}

	@Override
	public E visit(TriplePattern triplePattern) {
		return null;
	}

	@Override
	public E visit(TupleTablePattern tupleTablePattern) {
		return null;
	}

	@Override
	public E visit(ValuesPattern valuesPattern) {
		return null;
	}

	/**
	 * Statement group for queries and updates; if a class is added to the visitor interface, this
	 * concrete class stops compiling until a matching method is added here.
	 */
	@Override
	public E visit(ConstructQuery constructQuery) {
		return null;
	}

	@Override
	public E visit(DeleteInsertUpdate deleteInsertUpdate) {
		return null;
	}

	@Override
	public E visit(GraphUpdate graphUpdate) {
		return null;
	}

	@Override
	public E visit(LoadUpdate loadUpdate) {
		return null;
	}

	@Override
	public E visit(SelectQuery selectQuery) {
		// Last default; a caller that expects a value for every statement must check for null
		// itself, because an unhandled class returns null instead of throwing.
		return null;
	}

}
