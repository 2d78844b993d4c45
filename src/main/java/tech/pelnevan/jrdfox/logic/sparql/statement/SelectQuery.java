/*
 * Models a SELECT query, or an ASK query encoded as one, as an immutable interned object. Callers
 * go through create, which hashes the flags, selection and body and asks InterningManager for an
 * equal existing instance, building one through s_creator only when none matches. interningEquals
 * decides what counts as equal, and readResolve re-interns deserialized copies. toString writes
 * the query head and then has the body print itself together with its prolog.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.ImmutablePair;
import tech.pelnevan.jrdfox.util.ImmutableQueryBody;
import tech.pelnevan.jrdfox.util.InterningManager;
import tech.pelnevan.jrdfox.util.Primes;

public class SelectQuery extends Query {

	private static final long serialVersionUID = 771620049078077763L;

	public static class SelectionPair extends ImmutablePair<Expression, Variable> {

		private static final long serialVersionUID = 4179191319484526928L;
		public static final SelectionPair[] EMPTY_ARRAY = new SelectionPair[0];

		public SelectionPair(Expression expression, Variable variable) {
			super(expression, variable);
		}

		public Expression getExpression() {
			return m_first;
		}

		public Variable getVariable() {
			return m_second;
		}

	}

	protected final boolean m_distinct;
	protected final boolean m_allPossibleVariables;
	protected final ImmutableArrayList<SelectionPair> m_selection;

	protected SelectQuery(boolean distinct, boolean allPossibleVariables, List<SelectionPair> selection, QueryBody queryBody) {
		// createImmutable hands back an ImmutableQueryBody unchanged and copies any other body
		// into one, so the stored body cannot be changed afterwards.
		super((ImmutableQueryBody) QueryBody.createImmutable(queryBody));
		m_distinct = distinct;
		m_allPossibleVariables = allPossibleVariables;
		m_selection = ImmutableArrayList.create(selection, SelectionPair.EMPTY_ARRAY);
	}

	public boolean getDistinct() {
		return m_distinct;
	}

	public boolean getAllPossibleVariables() {
		return m_allPossibleVariables;
	}

	public List<SelectionPair> getSelection() {
		return m_selection;
	}

	public QueryBody getQueryBody() {
		return m_queryBody;
	}

	@Override
	public <E> E accept(LogicVisitor<E> visitor) {
		return visitor.visit(this);
	}

	@Override
	public void toString(Prefixes prefixes, Consumer<String> out) {
		// A distinct query with no star and no selected pairs is printed as an ASK query, and the
		// projection is skipped.
		if (m_distinct && !m_allPossibleVariables && m_selection.isEmpty()) {
			out.accept("ASK ");
		} else {
			out.accept("SELECT");
			if (m_distinct) {
				out.accept(" DISTINCT");
			}
			if (m_allPossibleVariables) {
				out.accept(" *");
			}
			for (int index = 0; index < m_selection.m_elements.length; ++index) {
				SelectionPair selectionPair = m_selection.get(index);
				out.accept(" ");
				// A pair whose expression equals its variable is a plain projection, so (?x, ?x)
				// prints " ?x". Any other pair prints as "(expr AS ?v)".
				if (selectionPair.m_first.equals(selectionPair.m_second)) {
					selectionPair.m_second.toString(prefixes, out);
				} else {
					out.accept("(");
					selectionPair.m_first.toString(prefixes, out);
					out.accept(" AS ");
					selectionPair.m_second.toString(prefixes, out);
					out.accept(")");
				}
			}
			// This trailing space separates the head from the body text that follows.
			out.accept(" ");
		}
		m_queryBody.toString(prefixes, out, true);
	}

	/**
	 * Seeding every hash with the class keeps queries of other classes with equal arguments apart
	 * in the interning table.
	 */
	protected static final int s_classHashCodeTimes31 = 31 * SelectQuery.class.hashCode();

	public static SelectQuery create(boolean distinct, boolean allPossibleVariables, List<SelectionPair> selection, QueryBody queryBody) {
		// Each flag picks a different small prime for true and for false, so flipping either flag
		// changes the combined hash.
		return InterningManager.s_instance.intern(
				hashCode(s_classHashCodeTimes31, Primes.SMALL_PRIMES[distinct ? 1 : 2], Primes.SMALL_PRIMES[allPossibleVariables ? 1 : 2],
						selection.hashCode(), queryBody.hashCode()),
				SelectQuery.class, s_creator,
				distinct, allPossibleVariables, selection, queryBody);
	}

	public static SelectQuery create(boolean distinct, boolean allPossibleVariables, SelectionPair[] selection, QueryBody queryBody) {
		return SelectQuery.create(distinct, allPossibleVariables, Arrays.asList(selection), queryBody);
	}

	protected static InterningManager.Creator s_creator = new InterningManager.Creator() {

		@Override
		public InterningManager.InternedObject create(Object distinct, Object allPossibleVariables, Object selection, Object queryBody) {
			// The untyped arguments are the same values create passed to intern, cast back to
			// their real types.
			return new SelectQuery((Boolean) distinct, (Boolean) allPossibleVariables, (List<SelectionPair>) selection, (QueryBody) queryBody);
		}

	};

	@Override
	protected boolean interningEquals(Class<?> objectClass, Object distinct, Object allPossibleVariables, Object selection, Object queryBody) {
		// Comparing the class exactly stops a subclass instance from matching a plain SelectQuery.
		return objectClass == SelectQuery.class && m_distinct == (Boolean) distinct && m_allPossibleVariables == (Boolean) allPossibleVariables
				&& m_selection.equals(selection) && m_queryBody.equals(queryBody);
	}

	protected Object readResolve() {
		// Passing the deserialized fields back through create yields the interned instance, so
		// equal queries stay a single object.
		return SelectQuery.create(m_distinct, m_allPossibleVariables, m_selection, m_queryBody);
	}

}
