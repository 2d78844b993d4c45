/*
 * Declares one visit overload for each of the 37 concrete classes of the logic model, grouped as
 * Datalog parts, expressions, property paths, SPARQL patterns and SPARQL statements. A traversal
 * reaches a method here through an object's accept call, which passes the object so that its own
 * class selects the overload. The generic result type lets one visitor compute strings and another
 * booleans with no casts. Adding a class to the model means adding a method here, which every
 * implementation, including the do-nothing adapter, must then supply.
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
 * A visitor over the classes of the logic model: each class's <code>accept</code> method calls the
 * <code>visit</code> method for that class.
 *
 * @param <E> the type of the result of a visit.
 */
public interface LogicVisitor<E> {

	/**
	 * Datalog group, seven methods; an implementation decides for itself whether to descend into a
	 * rule's parts, as nothing here requires it.
	 */
	E visit(Aggregate aggregate);

	E visit(BindAtom bindAtom);

	E visit(FilterAtom filterAtom);

	E visit(Negation negation);

	E visit(Rule rule);

	E visit(TupleTableAtom tupleTableAtom);

	E visit(TupleTableName tupleTableName);

	/**
	 * Overloads are picked from the argument's compile-time type, so calling visit directly on an
	 * expression held as a LogicObject does not compile; accept must be used.
	 */
	E visit(BlankNode blankNode);

	E visit(ExistenceExpression existenceExpression);

	E visit(FunctionCall functionCall);

	E visit(IRI iri);

	E visit(Literal literal);

	E visit(Variable variable);

	E visit(AlternativePath alternativePath);

	E visit(CountingPath countingPath);

	E visit(InversePath inversePath);

	E visit(NegativePath negativePath);

	E visit(ResourcePath resourcePath);

	E visit(SequencePath sequencePath);

	/**
	 * Pattern group, thirteen methods; an implementation that handles only some patterns can
	 * extend the adapter instead of writing all 37 methods.
	 */
	E visit(BindPattern bindPattern);

	E visit(ConjunctionPattern conjunctionPattern);

	E visit(DisjunctionPattern disjunctionPattern);

	E visit(FilterPattern filterPattern);

	E visit(GraphPattern graphPattern);

	E visit(MinusPattern minusPattern);

	E visit(OptionalPattern optionalPattern);

	E visit(PathPattern pathPattern);

	E visit(ServicePattern servicePattern);

	E visit(SubselectPattern subselectPattern);

	E visit(TriplePattern triplePattern);

	E visit(TupleTablePattern tupleTablePattern);

	E visit(ValuesPattern valuesPattern);

	E visit(ConstructQuery constructQuery);

	E visit(DeleteInsertUpdate deleteInsertUpdate);

	E visit(GraphUpdate graphUpdate);

	E visit(LoadUpdate loadUpdate);

	/**
	 * Last overload; the result type E is shared by every method, so one visitor returns the same
	 * kind of value for statements as for atoms or paths.
	 */
	E visit(SelectQuery selectQuery);

}
