package tech.pelnevan.jrdfox.util;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.expression.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;
import tech.pelnevan.jrdfox.logic.sparql.statement.QueryBody;

/**
 * Basic implementation of the <code>QueryBody</code> interface.
 */
public class ImmutableQueryBody implements QueryBody {
	
	/**
	 * Dataset graphs and HAVING expressions are compared by reference in equals, so their elements
	 * are expected to be interned objects.
	 */
	protected final ImmutableArrayList<Resource> m_datasetDefaultGraphs;
	protected final ImmutableArrayList<Resource> m_datasetNamedGraphs;
	protected final GroupGraphPattern m_wherePattern;
	/**
	 * GROUP BY and ORDER BY conditions are compared with equals rather than by reference, unlike
	 * the graph and HAVING lists.
	 */
	protected final ImmutableArrayList<GroupCondition> m_groupBy;
	protected final ImmutableArrayList<Expression> m_having;
	protected final ImmutableArrayList<OrderCondition> m_orderBy;
	protected final long m_offset;
	/**
	 * Long.MAX_VALUE means no limit; toString omits the LIMIT clause for that value.
	 */
	protected final long m_limit;
	protected final ValuesPattern m_valuesPattern;

	/**
	 * Creates a new query body.
	 * @param datasetDefaultGraphs The default graphs of this query body's dataset, as a list of <code>Resource</code>s; a value of <code>null</code> may be passed, in which case the empty list is assumed. 
	 * @param datasetNamedGraphs The named graphs of this query body's dataset, as a list of <code>Resource</code>s; a value of <code>null</code> may be passed, in which case the empty list is assumed. 
	 * @param wherePattern This query body's WHERE clause. 
	 * @param groupBy This query body's GROUP BY clause, as a list of <code>GroupCondition</code>s; a value of <code>null</code> may be passed, in which case the empty list is assumed.
	 * @param having This query body's HAVING clause, as a list of <code>Expression</code>s; a value of <code>null</code> may be passed, in which case the empty list is assumed.
	 * @param orderBy This query body's ORDER BY clause, as a list of <code>OrderCondition</code>s; a value of <code>null</code> may be passed, in which case the empty list is assumed.
	 * @param offset This query body's OFFSET clause. 
	 * @param limit This query body's LIMIT clause. 
	 * @param valuesPattern This query body's <code>VALUES</code> pattern. 
	 */
	public ImmutableQueryBody(
			List<Resource> datasetDefaultGraphs,
			List<Resource> datasetNamedGraphs,
			GroupGraphPattern wherePattern,
			List<GroupCondition> groupBy,
			List<Expression> having,
			List<OrderCondition> orderBy,
			long offset,
			long limit,
			ValuesPattern valuesPattern) {
		super();
		// A null list becomes an empty list here, so the getters, equals, hashCode and toString
		// never see null lists.
		m_datasetDefaultGraphs=ImmutableArrayList.create(datasetDefaultGraphs,Resource.EMPTY_ARRAY);
		m_datasetNamedGraphs=ImmutableArrayList.create(datasetNamedGraphs,Resource.EMPTY_ARRAY);
		// Stored without a null check, but equals, hashCode and toString call methods on it, so it
		// must not be null.
		m_wherePattern=wherePattern;
		m_groupBy=ImmutableArrayList.create(groupBy,GroupCondition.EMPTY_ARRAY);
		m_having=ImmutableArrayList.create(having,Expression.EMPTY_ARRAY);
		m_orderBy=ImmutableArrayList.create(orderBy,OrderCondition.EMPTY_ARRAY);
		m_offset=offset;
		m_limit=limit;
		// May be null: equals and hashCode go through Objects, and toString prints nothing for it.
		m_valuesPattern=valuesPattern;
	}
	
	@Override
	public boolean equals(Object object) {
		if (this==object)
			return true;
		// Any QueryBody implementation can compare equal, not just this class, because only the
		// interface getters are read.
		if (!(object instanceof QueryBody))
			return false;
		QueryBody other=(QueryBody)object;
		// The cheap long comparisons come first so that differing bodies are rejected before any
		// list is walked.
		return 
			m_offset==other.getOffset() && 
			m_limit==other.getLimit() && 
			InterningManager.flatEquals(m_datasetDefaultGraphs,other.getDatasetDefaultGraphs()) && 
			InterningManager.flatEquals(m_datasetNamedGraphs,other.getDatasetNamedGraphs()) && 
			m_wherePattern.equals(other.getWherePattern()) && 
			m_groupBy.equals(other.getGroupBy()) && 
			InterningManager.flatEquals(m_having,other.getHaving()) && 
			m_orderBy.equals(other.getOrderBy()) &&
			Objects.equals(m_valuesPattern,other.getValuesPattern());
	}
	
	@Override
	public int hashCode() {
		// Fields are folded in a fixed order with the multiplier 31, so changing the order changes
		// every hash. Fields compared by reference in equals still use element hashCode here,
		// which agrees with equals as long as equal references hash equally.
		int result=Long.hashCode(m_offset);
		result=InterningManager.hashCode(result,Long.hashCode(m_limit));
		result=InterningManager.hashCode(result,m_datasetDefaultGraphs);
		result=InterningManager.hashCode(result,m_datasetNamedGraphs);
		result=InterningManager.hashCode(result,m_wherePattern.hashCode());
		result=InterningManager.hashCode(result,m_groupBy);
		result=InterningManager.hashCode(result,m_having);
		result=InterningManager.hashCode(result,m_orderBy);
		result=InterningManager.hashCode(result,Objects.hashCode(m_valuesPattern));
		return result;
	}

	@Override
	public List<Resource> getDatasetDefaultGraphs() {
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
	public void setWherePattern(GroupGraphPattern wherePattern) {
		throw new UnsupportedOperationException("This QueryBody object is immutable.");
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
	public void setOffset(long offset) {
		throw new UnsupportedOperationException("This QueryBody object is immutable.");
	}

	@Override
	public long getLimit() {
		return m_limit;
	}

	@Override
	public void setLimit(long limit) {
		throw new UnsupportedOperationException("This QueryBody object is immutable.");
	}

	@Override
	public ValuesPattern getValuesPattern() {
		return m_valuesPattern;
	}

	@Override
	public void setValuesPattern(ValuesPattern valuesPattern) {
		throw new UnsupportedOperationException("This QueryBody object is immutable.");
	}

	@Override
	public void toString(Prefixes prefixes,Consumer<String> output,boolean isQuery) {
		// Default graphs print as FROM in a query and as USING otherwise, one keyword per graph.
		for (int i=0;i<m_datasetDefaultGraphs.m_elements.length;i++) {
			output.accept(isQuery?"FROM ":"USING ");
			m_datasetDefaultGraphs.m_elements[i].toString(prefixes,output);
			output.accept(" ");
		}
		for (int i=0;i<m_datasetNamedGraphs.m_elements.length;i++) {
			output.accept(isQuery?"FROM NAMED ":"USING NAMED ");
			m_datasetNamedGraphs.m_elements[i].toString(prefixes,output);
			output.accept(" ");
		}
		output.accept("WHERE ");
		m_wherePattern.toString(prefixes,output);
		if (!m_groupBy.isEmpty()) {
			output.accept(" GROUP BY");
			for (int i=0;i<m_groupBy.m_elements.length;i++) {
				GroupCondition groupCondition=m_groupBy.m_elements[i];
				output.accept(" ");
				// A null alias means a bare expression. It is parenthesised unless it already
				// prints with its own brackets, such as an existence expression or a
				// function-style call.
				if (groupCondition.m_second==null) {
					Expression expression=groupCondition.m_first;
					if (expression instanceof ExistenceExpression || (expression instanceof FunctionCall && ((FunctionCall)expression).isPrintedAsFunction())) {
						expression.toString(prefixes,output);
					}
					else {
						output.accept("(");
						expression.toString(prefixes,output);
						output.accept(")");
					}
				}
				else if (groupCondition.m_second==groupCondition.m_first)
					groupCondition.m_second.toString(prefixes,output);
				else {
					output.accept("(");
					groupCondition.m_first.toString(prefixes,output);
					output.accept(" AS ");
					groupCondition.m_second.toString(prefixes,output);
					output.accept(")");
				}
			}
		}
		if (!m_having.isEmpty()) {
			output.accept(" HAVING");
			for (int i=0;i<m_having.m_elements.length;i++) {
				Expression expression=m_having.m_elements[i];
				output.accept(" ");
				if (expression instanceof ExistenceExpression || (expression instanceof FunctionCall && ((FunctionCall)expression).isPrintedAsFunction()))
					expression.toString(prefixes,output);
				else {
					output.accept("(");
					expression.toString(prefixes,output);
					output.accept(")");
				}
			}
		}
		if (!m_orderBy.isEmpty()) {
			output.accept(" ORDER BY");
			for (int i=0;i<m_orderBy.m_elements.length;i++) {
				OrderCondition orderCondition=m_orderBy.m_elements[i];
				// Ascending order is the default, so no ASC keyword is written. Variables and
				// function-style expressions need no parentheses.
				if (orderCondition.m_first==SortOrder.ASCENDING) {
					output.accept(" ");
					if (orderCondition.m_second instanceof Variable || orderCondition.m_second instanceof ExistenceExpression || (orderCondition.m_second instanceof FunctionCall && ((FunctionCall)orderCondition.m_second).isPrintedAsFunction()))
						orderCondition.m_second.toString(prefixes,output);
					else {
						output.accept("(");
						orderCondition.m_second.toString(prefixes,output);
						output.accept(")");
					}
				}
				else {
					output.accept(" DESC(");
					orderCondition.m_second.toString(prefixes,output);
					output.accept(")");
				}
			}
		}
		// An offset of 0 is the default and is not printed.
		if (m_offset!=0) {
			output.accept(" OFFSET ");
			output.accept(String.valueOf(m_offset));
		}
		if (m_limit!=Long.MAX_VALUE) {
			output.accept(" LIMIT ");
			output.accept(String.valueOf(m_limit));
		}
		if (m_valuesPattern!=null) {
			output.accept(" ");
			m_valuesPattern.toString(prefixes,output);
		}
	}

	private static final long serialVersionUID=3217675425352399384L;

}
