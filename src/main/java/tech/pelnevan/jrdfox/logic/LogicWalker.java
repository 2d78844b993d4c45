/*
 * A visitor that walks a whole rule, SPARQL pattern, path, query or update tree depth-first,
 * reaching every nested expression, term, atom and pattern while computing nothing itself. Each
 * composite visit calls accept on its children in a fixed order and returns null, and leaf visits
 * such as Variable, IRI or Literal simply return null. A subclass can therefore override only the
 * leaf or node visits it cares about and inherit the descent through everything else. The walker
 * keeps no state of its own, so any collected data lives in the extending class.
 */
package tech.pelnevan.jrdfox.logic;

import java.util.List;

import tech.pelnevan.jrdfox.logic.datalog.Aggregate;
import tech.pelnevan.jrdfox.logic.datalog.Atom;
import tech.pelnevan.jrdfox.logic.datalog.BindAtom;
import tech.pelnevan.jrdfox.logic.datalog.BodyFormula;
import tech.pelnevan.jrdfox.logic.datalog.FilterAtom;
import tech.pelnevan.jrdfox.logic.datalog.Negation;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.path.AlternativePath;
import tech.pelnevan.jrdfox.logic.sparql.path.CountingPath;
import tech.pelnevan.jrdfox.logic.sparql.path.InversePath;
import tech.pelnevan.jrdfox.logic.sparql.path.NegativePath;
import tech.pelnevan.jrdfox.logic.sparql.path.Path;
import tech.pelnevan.jrdfox.logic.sparql.path.ResourcePath;
import tech.pelnevan.jrdfox.logic.sparql.path.SequencePath;
import tech.pelnevan.jrdfox.logic.sparql.pattern.BindPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.DisjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.FilterPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.MinusPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.OptionalPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.PathPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.QueryPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.SubselectPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TriplePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TupleTablePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;
import tech.pelnevan.jrdfox.logic.sparql.statement.ConstructQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.DeleteInsertUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.GraphUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.LoadUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.QueryBody;
import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;

/**
 * The Void type argument fixes every visit's result to null, so results never carry information
 * between levels of the walk.
 */
public class LogicWalker extends LogicAdapter<Void> {

	@Override
	public Void visit(
			FunctionCall call) {
		// Arguments are walked in list order, and a call with no arguments visits nothing below
		// itself.
		for (Expression argument : call.getArguments())
			argument.accept(this);
		return null;
	}

	@Override
	public Void visit(
			ExistenceExpression expression) {
		expression.getArgument().accept(this);
		return null;
	}

	/**
	 * Leaf visits do not descend further; they are the hooks that overriding classes use to see
	 * each variable, IRI, blank node, literal or tuple table name in the tree.
	 */
	@Override
	public Void visit(
			Variable variable) {
		return null;
	}

	@Override
	public Void visit(
			IRI iri) {
		return null;
	}

	@Override
	public Void visit(
			BlankNode blankNode) {
		return null;
	}

	@Override
	public Void visit(
			Literal literal) {
		return null;
	}

	@Override
	public Void visit(
			TupleTableName tupleTableName) {
		return null;
	}

	@Override
	public Void visit(
			TupleTableAtom tupleTableAtom) {
		// The table name is visited before the argument terms, so an overriding class sees the
		// table before any of its arguments.
		tupleTableAtom.getTupleTableName().accept(this);
		for (Term term : tupleTableAtom.getArguments())
			term.accept(this);
		return null;
	}

	@Override
	public Void visit(
			BindAtom bindAtom) {
		// The expression is walked before the bound variable, so uses of variables inside the
		// expression reach the visitor before the variable that receives the value.
		bindAtom.getExpression().accept(this);
		bindAtom.getBoundVariable().accept(this);
		return null;
	}

	@Override
	public Void visit(
			FilterAtom filterAtom) {
		filterAtom.getExpression().accept(this);
		return null;
	}

	@Override
	public Void visit(
			Negation negation) {
		// Existential variables are visited before the negated atoms that may use them.
		for (Variable existentialVariable : negation.getExistentialVariables())
			existentialVariable.accept(this);
		for (Atom negatedAtom : negation.getNegatedAtoms())
			negatedAtom.accept(this);
		return null;
	}

	@Override
	public Void visit(
			Aggregate aggregate) {
		for (Atom atom : aggregate.getAggregatedAtoms())
			atom.accept(this);
		for (Variable variable : aggregate.getGroupVariables())
			variable.accept(this);
		// Each bind is walked as its two components, m_first then m_second, after all aggregated
		// atoms and group variables.
		for (Aggregate.Bind bind: aggregate.getAggregateBinds()) {
			bind.m_first.accept(this);
			bind.m_second.accept(this);
		}
		return null;
	}
	
	@Override
	public Void visit(
			Rule rule) {
		// Head atoms are visited before any body formula, so for a rule the conclusion is seen
		// first.
		for (TupleTableAtom atom : rule.getHead())
			atom.accept(this);
		for (BodyFormula bodyFormula : rule.getBody())
			bodyFormula.accept(this);
		return null;
	}

	@Override
	public Void visit(
			AlternativePath path) {
		for (Path alternative : path.getAlternatives())
			alternative.accept(this);
		return null;
	}

	@Override
	public Void visit(
			CountingPath path) {
		path.getPath().accept(this);
		return null;
	}

	@Override
	public Void visit(
			InversePath path) {
		path.getPath().accept(this);
		return null;
	}

	@Override
	public Void visit(
			NegativePath path) {
		// Only m_first of each negated path is walked.
		for (NegativePath.NegatedPath negatedPath : path.getNegatedPaths())
			negatedPath.m_first.accept(this);
		return null;
	}

	@Override
	public Void visit(
			ResourcePath path) {
		path.getResource().accept(this);
		return null;
	}

	@Override
	public Void visit(
			SequencePath path) {
		for (Path element : path.getPaths())
			element.accept(this);
		return null;
	}

	@Override
	public Void visit(
			BindPattern pattern) {
		pattern.getExpression().accept(this);
		pattern.getBoundVariable().accept(this);
		return null;
	}

	@Override
	public Void visit(
			ConjunctionPattern pattern) {
		for (QueryPattern conjunct : pattern.getConjuncts())
			conjunct.accept(this);
		return null;
	}

	@Override
	public Void visit(
			DisjunctionPattern pattern) {
		// Each disjunct is a group graph pattern and is walked in the order returned by
		// getDisjuncts.
		for (GroupGraphPattern disjunct : pattern.getDisjuncts())
			disjunct.accept(this);
		return null;
	}

	@Override
	public Void visit(
			FilterPattern pattern) {
		pattern.getExpression().accept(this);
		return null;
	}

	@Override
	public Void visit(
			GraphPattern pattern) {
		// The graph term is visited before the pattern it scopes.
		pattern.getGraph().accept(this);
		pattern.getArgument().accept(this);
		return null;
	}

	@Override
	public Void visit(
			MinusPattern pattern) {
		pattern.getArgument().accept(this);
		return null;
	}

	@Override
	public Void visit(
			OptionalPattern pattern) {
		pattern.getArgument().accept(this);
		return null;
	}

	@Override
	public Void visit(
			PathPattern pattern) {
		// Subject, predicate and object are visited in that order.
		pattern.getSubject().accept(this);
		pattern.getPredicate().accept(this);
		pattern.getObject().accept(this);
		return null;
	}

	@Override
	public Void visit(
			SubselectPattern pattern) {
		pattern.getArgument().accept(this);
		return null;
	}

	@Override
	public Void visit(
			TriplePattern pattern) {
		pattern.getSubject().accept(this);
		pattern.getPredicate().accept(this);
		pattern.getObject().accept(this);
		return null;
	}

	@Override
	public Void visit(
			TupleTablePattern pattern) {
		pattern.getTupleTableName().accept(this);
		for (Term argument : pattern.getArguments())
			argument.accept(this);
		return null;
	}

	@Override
	public Void visit(
			ValuesPattern pattern) {
		for (Variable variable : pattern.getVariables())
			variable.accept(this);
		// Rows of the values data are walked one after another, with each row's resources in their
		// listed order, after all header variables.
		for (List<Resource> tuple : pattern.getData())
			for (Resource resource : tuple)
				resource.accept(this);
		return null;
		}

	/**
	 * Package-private helper shared by the construct, select and delete/insert visits, walking
	 * dataset graphs, the where pattern, grouping, having, ordering and the trailing values block.
	 * Only the group variable and the values pattern are null-checked; the lists and the where
	 * pattern are dereferenced directly and so must be non-null.
	 */
	void visitQueryBody(
			QueryBody queryBody) {
		for (Resource graph : queryBody.getDatasetDefaultGraphs())
			graph.accept(this);
		for (Resource graph : queryBody.getDatasetNamedGraphs())
			graph.accept(this);
		queryBody.getWherePattern().accept(this);
		// A group condition may lack a variable, in which case only its expression is walked.
		for (QueryBody.GroupCondition groupCondition : queryBody.getGroupBy()) {
			groupCondition.getExpression().accept(this);
			if (groupCondition.getVariable() != null)
				groupCondition.getVariable().accept(this);
		}
		for (Expression expression : queryBody.getHaving())
			expression.accept(this);
		for (QueryBody.OrderCondition orderCondition : queryBody.getOrderBy())
			orderCondition.getExpression().accept(this);
		// A query body without a trailing values block returns null here and is skipped.
		if (queryBody.getValuesPattern() != null)
			queryBody.getValuesPattern().accept(this);
	}

	@Override
	public Void visit(
			ConstructQuery constructQuery) {
		// The template is walked before the query body, so template variables are seen before
		// their bindings in the where pattern.
		constructQuery.getConstructTemplate().accept(this);
		visitQueryBody(constructQuery.getQueryBody());
		return null;
	}

	@Override
	public Void visit(
			SelectQuery selectQuery) {
		// Each selection pair's expression and then its variable are visited; the variable is used
		// without a null check, so every pair must have one.
		for (SelectQuery.SelectionPair pair : selectQuery.getSelection()) {
			pair.getExpression().accept(this);
			pair.getVariable().accept(this);
		}
		visitQueryBody(selectQuery.getQueryBody());
		return null;
	}

	@Override
	public Void visit(
			DeleteInsertUpdate deleteInsertUpdate) {
		// The delete template is walked before the insert template, and neither is null-checked,
		// so both must be present.
		deleteInsertUpdate.getDeleteTemplate().accept(this);
		deleteInsertUpdate.getInsertTemplate().accept(this);
		visitQueryBody(deleteInsertUpdate.getQueryBody());
		return null;
	}

	@Override
	public Void visit(
			GraphUpdate graphUpdate) {
		// Source and target graphs are each optional; a null graph is skipped rather than visited.
		if (graphUpdate.getSourceGraph() != null)
			graphUpdate.getSourceGraph().accept(this);
		if (graphUpdate.getTargetGraph() != null)
			graphUpdate.getTargetGraph().accept(this);
		return null;
	}

	@Override
	public Void visit(
			LoadUpdate loadUpdate) {
		// A load with no target graph visits nothing.
		if (loadUpdate.getTargetGraph() != null)
			loadUpdate.getTargetGraph().accept(this);
		return null;
	}

}
