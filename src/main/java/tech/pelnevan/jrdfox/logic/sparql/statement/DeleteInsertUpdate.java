package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.util.Objects;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.QueryPattern;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.ImmutableQueryBody;
import tech.pelnevan.jrdfox.util.InterningManager4;

/**
 * Represents a DELETE/INSERT Update statement
 */
public class DeleteInsertUpdate extends Update {

    /**
     * The name of the tuple table that WITH/GRAPH quads refer to.
     */
    protected final Resource m_with;
    /**
     * The delete clause.
     */
    protected final ConjunctionPattern m_deleteTemplate;
    /**
     * The insert clause.
     */
    protected final ConjunctionPattern m_insertTemplate;
    /**
     * The query body.
     */
    protected final ImmutableQueryBody m_queryBody;

    private static final long serialVersionUID = -3107358904794375661L;

    /**
     * Constructor.
     * 
     * @param with the WITH/GRAPH graph, if any.
     * @param deleteTemplate the properties to delete.
     * @param insertTemplate the properties to insert. 
     * @param queryBody the query body.
     */
    protected DeleteInsertUpdate(Resource with, ConjunctionPattern deleteTemplate, ConjunctionPattern insertTemplate, QueryBody queryBody) {
        m_with = with;
        m_deleteTemplate = deleteTemplate;
        m_insertTemplate = insertTemplate;
        // The body is stored in immutable form, and the cast is needed because createImmutable is
        // declared to return QueryBody.
        m_queryBody = (ImmutableQueryBody) QueryBody.createImmutable(queryBody);
    }

    /**
     * @return the WITH/GRAPH graph, if any.
     */
    public Resource getWith() {
        return m_with;
    }

    /**
     * @return the properties to delete.
     */
    public ConjunctionPattern getDeleteTemplate() {
        return m_deleteTemplate;
    }

    /**
     * @return the properties to insert.
     */
    public ConjunctionPattern getInsertTemplate() {
        return m_insertTemplate;
    }

    /**
     * @return the body of the query.
     */
    public QueryBody getQueryBody() {
        return m_queryBody;
    }

    @Override
    public <E> E accept(LogicVisitor<E> logicVisitor) {
        return logicVisitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes, Consumer<String> consumer) {
        // emittedClause inserts exactly one space between clauses. No leading space is written
        // when WITH and DELETE are both absent.
        boolean emittedClause = false;
        if (m_with != null) {
            consumer.accept("WITH ");
            m_with.toString(prefixes, consumer);
            emittedClause = true;
        }
        // An empty delete template prints nothing. The cast relies on getConjuncts returning an
        // ImmutableArrayList.
        if (((ImmutableArrayList<QueryPattern>) m_deleteTemplate.getConjuncts()).m_elements.length != 0) {
            if (emittedClause)
                consumer.accept(" ");
            emittedClause = true;
            consumer.accept("DELETE ");
            m_deleteTemplate.toString(prefixes, consumer);
        }
        // An empty insert template is skipped in the same way. With m_with null and only an
        // insert, the output starts with "INSERT ".
        if (((ImmutableArrayList<QueryPattern>) m_insertTemplate.getConjuncts()).m_elements.length != 0) {
            if (emittedClause)
                consumer.accept(" ");
            emittedClause = true;
            consumer.accept("INSERT ");
            m_insertTemplate.toString(prefixes, consumer);
        }
        // A space goes before the body only if some clause came before it, so a bare body prints
        // with no leading space.
        if (emittedClause)
            consumer.accept(" ");
        m_queryBody.toString(prefixes, consumer, false);
    }

    /**
     * @param with the WITH/GRAPH graph, if any.
     * @param deleteTemplate the properties to delete.
     * @param insertTemplate the properties to insert.
     * @param queryBody the query body.
     * @return a DELETE/INSERT statement. Canonical object will also be returned.
     */
    public static DeleteInsertUpdate create(Resource with, ConjunctionPattern deleteTemplate, ConjunctionPattern insertTemplate, QueryBody queryBody) {
        // with may be null, meaning no WITH clause. Both templates and queryBody must be non-null
        // because the hash and equality call methods on them.
        return s_interningManager.intern(with, deleteTemplate, insertTemplate, queryBody);
    }

    /** The interning manager. */
    protected static InterningManager4<DeleteInsertUpdate, Resource, ConjunctionPattern, ConjunctionPattern, QueryBody> s_interningManager = new InterningManager4<DeleteInsertUpdate, Resource, ConjunctionPattern, ConjunctionPattern, QueryBody>() {

        @Override
        protected int getHashCode(Resource with, ConjunctionPattern deleteTemplate, ConjunctionPattern insertTemplate, QueryBody queryBody) {
            // A null with hashes as 1, and the other parts are folded in the order delete, insert,
            // body.
            return hashCode(hashCode(hashCode(with == null ? 1 : with.hashCode(), deleteTemplate.hashCode()), insertTemplate.hashCode()), queryBody.hashCode());
        }

        @Override
        protected boolean equal(DeleteInsertUpdate deleteInsertUpdate, Resource with, ConjunctionPattern deleteTemplate, ConjunctionPattern insertTemplate, QueryBody queryBody) {
            // Objects.equals lets a null with match only another null with.
            return Objects.equals(deleteInsertUpdate.m_with, with) && deleteInsertUpdate.m_deleteTemplate.equals(deleteTemplate) && deleteInsertUpdate.m_insertTemplate.equals(insertTemplate) && deleteInsertUpdate.m_queryBody.equals(queryBody);
        }

        @Override
        protected DeleteInsertUpdate newObject(Resource with, ConjunctionPattern deleteTemplate, ConjunctionPattern insertTemplate, QueryBody queryBody) {
            return new DeleteInsertUpdate(with, deleteTemplate, insertTemplate, queryBody);
        }

    };

    protected Object readResolve() {
        // Deserialization returns the canonical interned instance for the four fields.
        return s_interningManager.intern(m_with, m_deleteTemplate, m_insertTemplate, m_queryBody);
    }

}
