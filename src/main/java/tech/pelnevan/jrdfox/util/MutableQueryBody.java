/*
 * Holds the parts of a SPARQL query or update body that follow its head: dataset graphs, the WHERE
 * pattern, GROUP BY, HAVING, ORDER BY, OFFSET, LIMIT and a trailing VALUES block. It renders them
 * as text in that fixed order. The list-valued parts are exposed as the backing lists themselves,
 * so callers build them in place, while the single-valued parts go through setters. Equality and
 * hashing read any other QueryBody through its getters, field by field.
 */
package tech.pelnevan.jrdfox.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.expression.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;
import tech.pelnevan.jrdfox.logic.sparql.statement.QueryBody;

/* Mutable implementation of QueryBody. */
public class MutableQueryBody
	implements QueryBody {

	/**
	 * Graphs printed as FROM or USING clauses, one clause per entry, in list order.
	 */
	protected List<Resource> m_datasetDefaultGraphs;
	protected List<Resource> m_datasetNamedGraphs;
	protected GroupGraphPattern m_wherePattern;
	protected List<GroupCondition> m_groupBy;
	protected List<Expression> m_having;
	protected List<OrderCondition> m_orderBy;
	/**
	 * Offset 0 and limit Long.MAX_VALUE act as "not set" values, and toString omits the matching
	 * clause for them.
	 */
	protected long m_offset;
	protected long m_limit;
	protected ValuesPattern m_valuesPattern;

	public MutableQueryBody() {
		super();
		m_datasetDefaultGraphs = new ArrayList<>();
		m_datasetNamedGraphs = new ArrayList<>();
		m_wherePattern = null;
		m_groupBy = new ArrayList<>();
		m_having = new ArrayList<>();
		m_orderBy = new ArrayList<>();
		m_offset = 0L;
		m_limit = Long.MAX_VALUE;
		m_valuesPattern = null;
	}

	@Override
	public boolean equals(
			Object object
	) {
		if (this == object)
			return true;
		else if (!(object instanceof QueryBody))
			return false;
		QueryBody other = (QueryBody) object;
		// Scalars are compared before the lists because they are cheaper to check. The VALUES
		// pattern goes through Objects.equals because null is its unset state.
		return
			m_offset == other.getOffset() &&
			m_limit == other.getLimit() &&
			m_datasetDefaultGraphs.equals(other.getDatasetDefaultGraphs()) &&
			m_datasetNamedGraphs.equals(other.getDatasetNamedGraphs()) &&
			m_wherePattern.equals(other.getWherePattern()) &&
			m_groupBy.equals(other.getGroupBy()) &&
			m_having.equals(other.getHaving()) &&
			m_orderBy.equals(other.getOrderBy()) &&
			Objects.equals(m_valuesPattern, other.getValuesPattern());
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, so equal bodies hash alike. A null VALUES
		// pattern contributes Objects.hashCode(null), which is 0.
		int hash = Long.hashCode(m_offset);
		hash = InterningManager.hashCode(hash, Long.hashCode(m_limit));
		hash = InterningManager.hashCode(hash, m_datasetDefaultGraphs);
		hash = InterningManager.hashCode(hash, m_datasetNamedGraphs);
		hash = InterningManager.hashCode(hash, m_wherePattern.hashCode());
		hash = InterningManager.hashCode(hash, m_groupBy);
		hash = InterningManager.hashCode(hash, m_having);
		hash = InterningManager.hashCode(hash, m_orderBy);
		hash = InterningManager.hashCode(hash, Objects.hashCode(m_valuesPattern));
		return hash;
	}

	@Override
	public List<Resource> getDatasetDefaultGraphs() {
		// Returns the live list, so entries a caller adds become part of this body.
		return m_datasetDefaultGraphs;
	}

	@Override
	public List<Resource> getDatasetNamedGraphs() {
		return m_datasetNamedGraphs;
	}

	@Override
	public GroupGraphPattern getWherePattern() {
		return m_wherePattern;
	}

	@Override
	public void setWherePattern(
			GroupGraphPattern wherePattern
	) {
		m_wherePattern = wherePattern;
	}

	@Override
	public List<GroupCondition> getGroupBy() {
		return m_groupBy;
	}

	@Override
	public List<Expression> getHaving() {
		return m_having;
	}

	@Override
	public List<OrderCondition> getOrderBy() {
		return m_orderBy;
	}

	@Override
	public long getOffset() {
		return m_offset;
	}

	@Override
	public void setOffset(
			long offset
	) {
		m_offset = offset;
	}

	@Override
	public long getLimit() {
		return m_limit;
	}

	@Override
	public void setLimit(
			long limit
	) {
		m_limit = limit;
	}

	@Override
	public ValuesPattern getValuesPattern() {
		return m_valuesPattern;
	}

	@Override
	public void setValuesPattern(
			ValuesPattern valuesPattern
	) {
		m_valuesPattern = valuesPattern;
	}

	@Override
	public void toString(
			Prefixes prefixes,
			Consumer<String> consumer,
			boolean isQuery
	) {
		// isQuery selects FROM/FROM NAMED for a query and USING/USING NAMED for an update. The
		// space after each graph separates it from the next clause.
		for (Resource defaultGraph : m_datasetDefaultGraphs) {
			consumer.accept(isQuery ? "FROM " : "USING ");
			defaultGraph.toString(prefixes, consumer);
			consumer.accept(" ");
		}
		for (Resource namedGraph : m_datasetNamedGraphs) {
			consumer.accept(isQuery ? "FROM NAMED " : "USING NAMED ");
			namedGraph.toString(prefixes, consumer);
			consumer.accept(" ");
		}
		consumer.accept("WHERE ");
		m_wherePattern.toString(prefixes, consumer);
		if (!m_groupBy.isEmpty()) {
			consumer.accept(" GROUP BY");
			for (GroupCondition groupCondition : m_groupBy) {
				consumer.accept(" ");
				// A condition with no variable prints only its expression. When the variable is
				// the very same object as the expression, it prints bare. Otherwise the condition
				// prints as "(expression AS variable)".
				if (groupCondition.m_second == null) {
					Expression expression = groupCondition.m_first;
					// Existence expressions and calls printed in function form are left unwrapped.
					// Any other expression, such as an arithmetic one, is wrapped in parentheses.
					if (expression instanceof ExistenceExpression || (expression instanceof FunctionCall && ((FunctionCall) expression).isPrintedAsFunction())) {
						expression.toString(prefixes, consumer);
					}
					else {
						consumer.accept("(");
						expression.toString(prefixes, consumer);
						consumer.accept(")");
					}
				}
				else if (groupCondition.m_second == groupCondition.m_first)
					groupCondition.m_second.toString(prefixes, consumer);
				else {
					consumer.accept("(");
					groupCondition.m_first.toString(prefixes, consumer);
					consumer.accept(" AS ");
					groupCondition.m_second.toString(prefixes, consumer);
					consumer.accept(")");
				}
			}
		}
		if (!m_having.isEmpty()) {
			consumer.accept(" HAVING");
			for (Expression expression : m_having) {
				consumer.accept(" ");
				// Each HAVING constraint follows the same wrapping rule as an ungrouped GROUP BY
				// expression.
				if (expression instanceof ExistenceExpression || (expression instanceof FunctionCall && ((FunctionCall) expression).isPrintedAsFunction()))
					expression.toString(prefixes, consumer);
				else {
					consumer.accept("(");
					expression.toString(prefixes, consumer);
					consumer.accept(")");
				}
			}
		}
		if (!m_orderBy.isEmpty()) {
			consumer.accept(" ORDER BY");
			for (OrderCondition orderCondition : m_orderBy) {
				// Ascending order is printed without an ASC keyword, using the same wrapping rule.
				// Descending order always prints as DESC(expression), whose own parentheses
				// already delimit the expression.
				if (orderCondition.m_first == SortOrder.ASCENDING) {
					consumer.accept(" ");
					if (orderCondition.m_second instanceof ExistenceExpression || (orderCondition.m_second instanceof FunctionCall && ((FunctionCall) orderCondition.m_second).isPrintedAsFunction()))
						orderCondition.m_second.toString(prefixes, consumer);
					else {
						consumer.accept("(");
						orderCondition.m_second.toString(prefixes, consumer);
						consumer.accept(")");
					}
				}
				else {
					consumer.accept(" DESC(");
					orderCondition.m_second.toString(prefixes, consumer);
					consumer.accept(")");
				}
			}
		}
		// For example, setOffset(5) and setLimit(10) append " OFFSET 5 LIMIT 10". The defaults
		// append neither clause.
		if (m_offset != 0) {
			consumer.accept(" OFFSET ");
			consumer.accept(String.valueOf(m_offset));
		}
		if (m_limit != Long.MAX_VALUE) {
			consumer.accept(" LIMIT ");
			consumer.accept(String.valueOf(m_limit));
		}
		// The VALUES block comes after every other clause, separated by a single space.
		if (m_valuesPattern != null) {
			consumer.accept(" ");
			m_valuesPattern.toString(prefixes, consumer);
		}
	}

	private static final long serialVersionUID = 6717309365824084320L;

}
