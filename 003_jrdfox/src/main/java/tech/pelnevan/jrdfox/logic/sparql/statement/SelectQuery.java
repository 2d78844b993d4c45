/*
 * Models a SPARQL SELECT query as a DISTINCT flag, a star flag, a list of expression/variable
 * selection pairs and an inherited query body, and prints it back as query text. create interns
 * instances through the shared InterningManager: it combines hashes of all four parts,
 * interningEquals decides whether a stored instance matches, and s_creator builds a new one on a
 * miss. A query with no DISTINCT, no star, no selection and a limit of exactly one is printed in
 * ASK form instead. readResolve sends deserialized copies back through create.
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

public class SelectQuery
    extends
    Query {

    protected final boolean m_distinct;
    /**
     * Set for SELECT *; it is written as " *" and may coexist with explicit selection pairs, which
     * toString prints after it.
     */
    protected final boolean m_allPossibleVariables;
    protected final ImmutableArrayList<SelectionPair> m_selection;

    private static final long serialVersionUID = 771620049078077763L;

    /**
     * The body is converted with QueryBody.createImmutable and cast, so that call must yield an
     * ImmutableQueryBody for the cast to succeed; the selection is likewise turned into an
     * ImmutableArrayList.
     */
    protected SelectQuery(boolean distinct,
        boolean allPossibleVariables,
        List<SelectionPair> selection,
        QueryBody queryBody) {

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

    /**
     * This method can be used to retrieve the list of expression/variable
     * pairs that are to be returned explicitly.
     * 
     * @return An immutable list that contains the selection pairs of this
     *         query.
     */
    public List<SelectionPair> getSelection() {

        return m_selection;

    }

    public QueryBody getQueryBody() {

        return m_queryBody;

    }

    @Override
    public <E> E accept(LogicVisitor<E> logicVisitor) {

        return logicVisitor.visit(this);

    }

    @Override
    public void toString(Prefixes prefixes,
        Consumer<String> writer) {

        // This combination is how an ASK query is stored. For example, a query created with false,
        // false, an empty selection and limit 1 prints as "ASK " plus the body, while the same
        // query with limit 2 prints as "SELECT " plus the body.
        if (!m_distinct && !m_allPossibleVariables && m_selection.isEmpty() && m_queryBody.getLimit() == 1L) {
            writer.accept("ASK ");
            // A copy of the body keeps every part except the limit, replacing the limit of 1 that
            // marks the ASK form with Long.MAX_VALUE before printing.
            QueryBody.createImmutable(m_queryBody.getDatasetDefaultGraphs(),
                m_queryBody.getDatasetNamedGraphs(),
                m_queryBody.getWherePattern(),
                m_queryBody.getGroupBy(),
                m_queryBody.getHaving(),
                m_queryBody.getOrderBy(),
                m_queryBody.getOffset(),
                Long.MAX_VALUE,
                m_queryBody.getValuesPattern()).toString(prefixes, writer, true);
        }
        else {
            writer.accept("SELECT");
            if (m_distinct)
                writer.accept(" DISTINCT");
            if (m_allPossibleVariables) {
                writer.accept(" *");
            }
            // Walks the backing array of the immutable list directly, writing a space before each
            // pair.
            for (int index = 0; index < m_selection.m_elements.length; ++index) {
                SelectionPair selectedTerm = m_selection.get(index);
                writer.accept(" ");
                // A pair whose expression equals its variable is a plain projection and is written
                // as just the variable, so (?x, ?x) gives " ?x"; any other pair is written as
                // "(expression AS variable)".
                if (selectedTerm.m_first.equals(selectedTerm.m_second)) {
                    selectedTerm.m_second.toString(prefixes, writer);
                }
                else {
                    writer.accept("(");
                    selectedTerm.m_first.toString(prefixes, writer);
                    writer.accept(" AS ");
                    selectedTerm.m_second.toString(prefixes, writer);
                    writer.accept(")");
                }
            }
            writer.accept(" ");
            m_queryBody.toString(prefixes, writer, true);
        }

    }

    public static SelectQuery create(boolean distinct,
        boolean allPossibleVariables,
        List<SelectionPair> selection,
        QueryBody queryBody) {

        // Booleans map to two different SMALL_PRIMES entries; selection and queryBody are hashed
        // through their own hashCode, so neither may be null, and both are passed as given to the
        // manager, which hands them to s_creator on a miss.
        return InterningManager.s_instance.intern(hashCode(s_classHashCodeTimes31,
            Primes.SMALL_PRIMES[distinct ? 1 : 2],
            Primes.SMALL_PRIMES[allPossibleVariables ? 1 : 2],
            selection.hashCode(),
            queryBody.hashCode()),
            SelectQuery.class,
            s_creator,
            distinct,
            allPossibleVariables,
            selection,
            queryBody);

    }

    public static SelectQuery create(boolean distinct,
        boolean allPossibleVariables,
        SelectionPair[] selection,
        QueryBody queryBody) {

        // Arrays.asList wraps the array without copying, and the constructor then builds the
        // immutable selection list from that view.
        return create(distinct, allPossibleVariables, Arrays.asList(selection), queryBody);

    }

    /**
     * This class represents a pair of an expression and a variable.
     */
    public static class SelectionPair
        extends
        ImmutablePair<Expression, Variable> {

        private static final long serialVersionUID = 4179191319484526928L;

        /**
         * An array consisting of no {@link SelectionPair}.
         */
        public static final SelectionPair[] EMPTY_ARRAY = new SelectionPair[0];

        public SelectionPair(Expression expression,
            Variable variable) {

            super(expression, variable);

        }

        /**
         * This method can be used to retrieve the expression of this pair.
         * 
         * @return The expression of this pair.
         */
        public Expression getExpression() {

            return m_first;

        }

        /**
         * This method can be used to retrieve the variable of this pair.
         * 
         * @return The variable of this pair.
         */
        public Variable getVariable() {

            return m_second;

        }

    }

    @Override
    protected boolean interningEquals(Class<?> objectClass,
        Object distinct,
        Object allPossibleVariables,
        Object selection,
        Object queryBody) {

        // Requires the exact SelectQuery class; the booleans are compared after unboxing, and the
        // selection and body are compared with equals.
        return objectClass == SelectQuery.class && m_distinct == (Boolean) distinct && m_allPossibleVariables == (Boolean) allPossibleVariables && m_selection.equals(selection) && m_queryBody.equals(queryBody);

    }

    protected static final int s_classHashCodeTimes31 = 31 * SelectQuery.class.hashCode();

    protected static InterningManager.Creator s_creator = new InterningManager.Creator() {

        @Override
        @SuppressWarnings("unchecked")
        public InterningManager.InternedObject create(Object distinct,
            Object allPossibleVariables,
            Object selection,
            Object queryBody) {

            // The casts undo the Object parameters of the shared Creator signature; the list cast
            // is unchecked, hence the suppression.
            return new SelectQuery((Boolean) distinct,
                (Boolean) allPossibleVariables,
                (List<SelectionPair>) selection,
                (QueryBody) queryBody);

        }
    };

    protected Object readResolve() {

        // Re-interns on deserialization so the read-back query is replaced by the canonical
        // instance; m_selection is passed as a List, which selects the list overload of create.
        return create(m_distinct, m_allPossibleVariables, m_selection, m_queryBody);

    }

}
