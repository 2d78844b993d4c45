package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;
import tech.pelnevan.jrdfox.util.ImmutablePair;
import tech.pelnevan.jrdfox.util.ImmutableQueryBody;
import tech.pelnevan.jrdfox.util.MutableQueryBody;

public interface QueryBody extends Serializable {

	/**
	 * Value indicating that offset is not used for a query. For this value, {@link #setOffset(long)} and {@link #getOffset()} will behave as if the offset were zero.
	 */
	public static final long QUERY_NO_OFFSET = 0;

	/**
	 * Value indicating that limit is not used for a query. For this value, {@link #setLimit(long)} and {@link #getLimit()} will behave as if the limit were
	 * unlimited.
	 */
	public static final long QUERY_NO_LIMIT = Long.MAX_VALUE;

	/**
	 * Get the list of default dataset graphs for this query body.
	 * @return The list of default dataset graphs for this query body. This list should be treated as immutable.
	 */
	public List<Resource> getDatasetDefaultGraphs();

	/**
	 * Get the list of named graphs graphs for this query body.
	 * @return The list of named graphs graphs for this query body. This list should be treated as immutable.
	 */
	public List<Resource> getDatasetNamedGraphs();

	/**
	 * Get the where clause of this query body.
	 * @return The where clause of this query body.
	 */
	public GroupGraphPattern getWherePattern();

	/**
	 * Set the where clause of this query body. This operation may not be supported on immutable query bodies.
	 * @param graphPattern A where clause of this query body.
	 */
	public void setWherePattern(GroupGraphPattern graphPattern);

	/**
	 * Get the list of group by conditions for this query body.
	 * @return The list of group by conditions for this query body. This list should be treated as immutable.
	 */
	public List<GroupCondition> getGroupBy();

	/**
	 * Get the list of having expressions for this query body.
	 * @return The list of having expressions for this query body. This list should be treated as immutable.
	 */
	public List<Expression> getHaving();

	/**
	 * Get the list of order by conditions for this query body.
	 * @return The list of order by conditions for this query body. This list should be treated as immutable.
	 */
	public List<OrderCondition> getOrderBy();

	/**
	 * Get the offset for this query body.
	 * @return The offset for this query body.
	 */
	public long getOffset();

	/**
	 * Set the offset for this query body. This operation may not be supported on immutable query bodies.
	 * @param offset The offset for this query body
	 */
	public void setOffset(long offset);

	/**
	 * Get the limit for this query body.
	 * @return The limit for this query body.
	 */
	public long getLimit();

	/**
	 * Set the limit for this query body. This operation may not be supported on immutable query bodies.
	 * @param limit The limit for this query body
	 */
	public void setLimit(long limit);

	/**
	 * Get the VALUES pattern for this query body.
	 * @return The VALUES pattern for this query body.
	 */
	public ValuesPattern getValuesPattern();

	/**
	 * Set the VALUES pattern for this query body. This operation may not be supported on immutable query bodies.
	 * @param valuesPattern The VALUES pattern for this query body.
	 */
	public void setValuesPattern(ValuesPattern valuesPattern);

	/**
	 * Add a string representation of a query body to a stream. This method <em>must</em> be implemented so that the string representation does not depend
	 * on anything except the objects that are reachable through this object.
	 * @param prefixes The prefix declarations to be used in the string representation.
	 * @param out A consumer to receive the string representation as a sequence of substrings.
	 * @param prolog Whether to include prolog information, such as the dataset, in the string.
	 */
	public void toString(Prefixes prefixes, Consumer<String> out, boolean prolog);

	/**
	 * Sort order for the order by clause of a query body.
	 */
	public static enum SortOrder {
		/**
		 * In a printed ORDER BY, ASCENDING is written as a bare or parenthesised expression and
		 * DESCENDING as DESC(...).
		 */
		ASCENDING, DESCENDING
	};

	/**
	 * {@link GroupCondition} is an expression-variable pair. It represents an expression that has to be computed and optionally a variable to be used
	 * for grouping.
	 */
	public static class GroupCondition extends ImmutablePair<Expression, Variable> {

		private static final long serialVersionUID = 8636061274211404819L;

		/**
		 * This is a shared zero-length array for ImmutableArrayList.create, so empty lists do not
		 * allocate a new array.
		 */
		public static final GroupCondition[] EMPTY_ARRAY = new GroupCondition[0];

		public GroupCondition(Expression expression, Variable variable) {
			super(expression, variable);
		}

		/**
		 * When getVariable() returns null the condition groups on the expression alone, and it is
		 * printed without an AS clause.
		 */
		public Expression getExpression() {
			return m_first;
		}

		public Variable getVariable() {
			return m_second;
		}

	}

	/**
	 * An {@link OrderCondition} is a sort order-expression pair, where the sort order can be ascending or descending.
	 */
	public static class OrderCondition extends ImmutablePair<SortOrder, Expression> {

		private static final long serialVersionUID = 916951245572439382L;

		public static final OrderCondition[] EMPTY_ARRAY = new OrderCondition[0];

		public OrderCondition(SortOrder sortOrder, Expression expression) {
			super(sortOrder, expression);
		}

		public SortOrder getSortOrder() {
			return m_first;
		}

		public Expression getExpression() {
			return m_second;
		}

	}

	/**
	 * Create an instance of an immutable query body.
	 * @param datasetDefaultGraphs The default graphs for this query body. This list will be copied to the resulting {@link QueryBody}.
	 * @param datasetNamedGraphs The named graphs for this query body. This list will be copied to the resulting {@link QueryBody}.
	 * @param wherePattern The where pattern for this query body. This query pattern will be used by the resulting {@link QueryBody}.
	 * @param groupBy The group for this query body. This list of group conditions will be copied to the resulting {@link QueryBody}.
	 * @param having The having expressions for this query body. This list of expressions will be copied to the resulting {@link QueryBody}.
	 * @param orderBy The order by conditions for this query body. This list of group conditions will be copied to the resulting {@link QueryBody}.
	 * @param offset The offset for this query body.
	 * @param limit The limit for this query body.
	 * @param valuesPattern The VALUES pattern to be used by this query body.
	 * @return An immutable query body containing the indicated components.
	 */
	public static QueryBody createImmutable(List<Resource> datasetDefaultGraphs, List<Resource> datasetNamedGraphs, GroupGraphPattern wherePattern,
			List<GroupCondition> groupBy, List<Expression> having, List<OrderCondition> orderBy, long offset, long limit, ValuesPattern valuesPattern) {
		// The list overload hands the lists straight to ImmutableQueryBody, whose constructor
		// builds an ImmutableArrayList from each one.
		return new ImmutableQueryBody(datasetDefaultGraphs, datasetNamedGraphs, wherePattern, groupBy, having, orderBy, offset, limit, valuesPattern);
	}

	/**
	 * Create an instance of an immutable query body.
	 * @param datasetDefaultGraphs The default graphs for this query body. This array will be copied to the resulting {@link QueryBody}.
	 * @param datasetNamedGraphs The named graphs for this query body. This array will be copied to the resulting {@link QueryBody}.
	 * @param wherePattern The where pattern for this query body. This query pattern will be used by the resulting {@link QueryBody}.
	 * @param groupBy The group for this query body. This array of group conditions will be copied to the resulting {@link QueryBody}.
	 * @param having The having expressions for this query body. This array of expressions will be copied to the resulting {@link QueryBody}.
	 * @param orderBy The order by conditions for this query body. This array of group conditions will be copied to the resulting {@link QueryBody}.
	 * @param offset The offset for this query body.
	 * @param limit The limit for this query body.
	 * @param valuesPattern The VALUES pattern to be used by this query body.
	 * @return An immutable query body containing the indicated components.
	 */
	public static QueryBody createImmutable(Resource[] datasetDefaultGraphs, Resource[] datasetNamedGraphs, GroupGraphPattern wherePattern,
			GroupCondition[] groupBy, Expression[] having, OrderCondition[] orderBy, long offset, long limit, ValuesPattern valuesPattern) {
		// Arrays.asList only wraps the arrays, so no elements are copied here. The copy is made in
		// the ImmutableQueryBody constructor.
		return new ImmutableQueryBody(Arrays.asList(datasetDefaultGraphs), Arrays.asList(datasetNamedGraphs), wherePattern, Arrays.asList(groupBy),
				Arrays.asList(having), Arrays.asList(orderBy), offset, limit, valuesPattern);
	}

	/**
	 * Create an instance of an immutable query body from an existing query body.
	 * @param queryBody An existing query body.
	 * @return An immutable query body.
	 */
	public static QueryBody createImmutable(QueryBody queryBody) {
		// An existing immutable body is returned as it is, so repeated conversion is cheap and
		// keeps object identity.
		if (queryBody instanceof ImmutableQueryBody) {
			return queryBody;
		} else {
			// A mutable body is snapshotted through its getters. Changes made to the source
			// afterwards do not reach the returned body.
			return new ImmutableQueryBody(queryBody.getDatasetDefaultGraphs(), queryBody.getDatasetNamedGraphs(), queryBody.getWherePattern(),
					queryBody.getGroupBy(), queryBody.getHaving(), queryBody.getOrderBy(), queryBody.getOffset(), queryBody.getLimit(),
					queryBody.getValuesPattern());
		}
	}

	/**
	 * Create a mutable query body.
	 * @return A mutable query body.
	 */
	public static QueryBody createMutable() {
		// Callers can fill this body with the setters. Pass it through createImmutable before
		// handing it to a Query.
		return new MutableQueryBody();
	}

}
