/*
 * Walks a logical expression tree depth-first through LogicVisitor double dispatch: each composite
 * visit calls accept(this) on its parts, which routes back into the matching visit method of this
 * same walker, so a subclass that overrides one method is reached for every nested node of that
 * kind. Variables, blank nodes, IRIs, literals, datatypes and tuple table names are leaves here
 * and do nothing. Every method returns null and drops the results of child visits, so a subclass
 * needing a result must gather it in its own fields. Parts are visited in the order each method
 * lists them.
 */
package tech.pelnevan.jrdfox.util;

import tech.pelnevan.jrdfox.logic.Aggregate;
import tech.pelnevan.jrdfox.logic.AggregateBind;
import tech.pelnevan.jrdfox.logic.Atom;
import tech.pelnevan.jrdfox.logic.BindAtom;
import tech.pelnevan.jrdfox.logic.BlankNode;
import tech.pelnevan.jrdfox.logic.BuiltinFunctionCall;
import tech.pelnevan.jrdfox.logic.Conjunction;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.Disjunction;
import tech.pelnevan.jrdfox.logic.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.FilterAtom;
import tech.pelnevan.jrdfox.logic.IRI;
import tech.pelnevan.jrdfox.logic.Literal;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.Minus;
import tech.pelnevan.jrdfox.logic.Negation;
import tech.pelnevan.jrdfox.logic.Optional;
import tech.pelnevan.jrdfox.logic.Query;
import tech.pelnevan.jrdfox.logic.Rule;
import tech.pelnevan.jrdfox.logic.TupleTableName;
import tech.pelnevan.jrdfox.logic.Values;
import tech.pelnevan.jrdfox.logic.Variable;

/**
 * The class <code>LogicWalker</code> identifies a single visitor method for each
 * of the Java classes representing logical formulas. The default implementation
 * of the methods provided by this class visits all subexpressions and returns
 * <code>null</code>. Subclasses can override the methods to suit the task at hand.
 */
public class LogicWalker<E> implements LogicVisitor<E> {

    @Override
    public E visit(BuiltinFunctionCall builtin) {
        // Arguments are walked by index from first to last; a call with zero arguments visits
        // nothing.
        for (int i = 0; i < builtin.getNumberOfArguments(); i++)
            builtin.getArgument(i).accept(this);
        return null;
    }

    @Override
    public E visit(ExistenceExpression existenceExpression) {
        // The single nested formula is the only part walked.
        existenceExpression.getFormula().accept(this);
        return null;
    }

    // terms

    @Override
    public E visit(Variable variable) {
        // Leaf case: an override here is reached for each variable met in atoms, binds,
        // aggregates, negations, values and queries.
        return null;
    }

    @Override
    public E visit(BlankNode blankNode) {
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
    public E visit(Datatype datatype) {
        return null;
    }

    // formulas

    @Override
    public E visit(TupleTableName tupleTableName) {
        // Reached from visit(Atom), which visits the tuple table name before the arguments.
        return null;
    }

    @Override
    public E visit(Atom atom) {
        atom.getTupleTableName().accept(this);
        for (int i = 0; i < atom.getNumberOfArguments(); i++)
            atom.getArgument(i).accept(this);
        return null;
    }

    @Override
    public E visit(BindAtom bindAtom) {
        // The expression is walked before the bound variable, so an overriding visit(Variable)
        // sees the variables used in the expression ahead of the one being bound.
        bindAtom.getBuiltinExpression().accept(this);
        bindAtom.getBoundVariable().accept(this);
        return null;
    }

    @Override
    public E visit(FilterAtom filterAtom) {
        filterAtom.getBuiltinExpression().accept(this);
        return null;
    }

    @Override
    public E visit(Negation formula) {
        // Existential variables are visited before the negated formula.
        for (int i = 0; i < formula.getNumberOfExistentialVariables(); i++)
            formula.getExistentialVariable(i).accept(this);
        formula.getNegatedFormula().accept(this);
        return null;
    }

    @Override
    public E visit(AggregateBind aggregateBind) {
        for (int i = 0; i < aggregateBind.getNumberOfArguments(); i++)
            aggregateBind.getArgument(i).accept(this);
        aggregateBind.getBoundVariable().accept(this);
        return null;
    }

    @Override
    public E visit(Aggregate aggregate) {
        // Order is formula, then group variables, then aggregate binds; each bind then walks its
        // own arguments and bound variable.
        aggregate.getAggregateFormula().accept(this);
        for (int i = 0; i < aggregate.getNumberOfGroupVariables(); i++)
            aggregate.getGroupVariable(i).accept(this);
        for (int i = 0; i < aggregate.getNumberOfAggregateBinds(); i++)
            aggregate.getAggregateBind(i).accept(this);
        return null;
    }

    @Override
    public E visit(Conjunction formula) {
        for (int i = 0; i < formula.getNumberOfConjuncts(); i++)
            formula.getConjunct(i).accept(this);
        return null;
    }

    @Override
    public E visit(Disjunction formula) {
        for (int i = 0; i < formula.getNumberOfDisjuncts(); i++)
            formula.getDisjunct(i).accept(this);
        return null;
    }

    @Override
    public E visit(Optional formula) {
        // The main formula is walked before each optional part.
        formula.getMain().accept(this);
        for (int i = 0; i < formula.getNumberOfOptionals(); i++)
            formula.getOptional(i).accept(this);
        return null;
    }

    @Override
    public E visit(Minus formula) {
        // The main formula is walked before each subtrahend.
        formula.getMain().accept(this);
        for (int i = 0; i < formula.getNumberOfSubtrahends(); i++)
            formula.getSubtrahend(i).accept(this);
        return null;
    }

    @Override
    public E visit(Values formula) {
        // Variables come first, then the data row by row, with each row's length read separately;
        // two rows of three resources give six resource visits after the variable visits.
        for (int i = 0; i < formula.getNumberOfVariables(); i++)
            formula.getVariable(i).accept(this);
        for (int i = 0; i < formula.getNumberOfDataTuples(); i++)
            for (int j = 0; j < formula.getNumberOfDataTupleElements(i); j++)
                formula.getDataTupleElement(i, j).accept(this);
        return null;
    }

    // statements

    @Override
    public E visit(Query query) {
        // Answer variables are visited before the query formula.
        for (int i = 0; i < query.getNumberOfAnswerVariables(); i++)
            query.getAnswerVariable(i).accept(this);
        query.getQueryFormula().accept(this);
        return null;
    }

    @Override
    public E visit(Rule rule) {
        // Head atoms are walked before body literals.
        for (int i = 0; i < rule.getNumberOfHeadAtoms(); i++)
            rule.getHead(i).accept(this);
        for (int i = 0; i < rule.getNumberOfBodyLiterals(); i++)
            rule.getBody(i).accept(this);
        return null;
    }

}
