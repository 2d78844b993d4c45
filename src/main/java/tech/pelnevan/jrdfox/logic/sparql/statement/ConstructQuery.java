/*
 * Models a SPARQL CONSTRUCT query as a template conjunction plus a query body, which the Query
 * superclass stores in immutable form. Callers build instances through create, which asks
 * s_interningManager for the canonical object with an equal template and body, and makes a new one
 * only when none matches. readResolve sends deserialized objects through the same manager.
 * toString writes the CONSTRUCT keyword, then the template, then the body.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;
import tech.pelnevan.jrdfox.util.ImmutableQueryBody;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * Represents a query of the form 
 * {@link http://www.w3.org/TR/sparql11-query/#construct}:
 * <pre>
 *   CONSTRUCT <i>constructTemplate</i> 
 *   [ FROM ... ]
 *   WHERE { ... }
 *   ...
 * </pre>
 */
public class ConstructQuery extends Query {

    /**
     * The construct template
     */
    protected final ConjunctionPattern m_constructTemplate;

    private static final long serialVersionUID = 4260008641776967426L;

    /**
     * Constructor.
     * 
     * @param constructTemplate the construct template
     * @param queryBody the query body
     */
    protected ConstructQuery(ConjunctionPattern constructTemplate, QueryBody queryBody) {
        // The caller's body goes through QueryBody.createImmutable and is cast, because the Query
        // constructor accepts only an ImmutableQueryBody.
        super((ImmutableQueryBody) QueryBody.createImmutable(queryBody));
        m_constructTemplate = constructTemplate;
    }

    /**
     * @return the construct template
     */
    public ConjunctionPattern getConstructTemplate() {
        return m_constructTemplate;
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
        consumer.accept("CONSTRUCT ");
        m_constructTemplate.toString(prefixes, consumer);
        consumer.accept(" ");
        m_queryBody.toString(prefixes, consumer, true);
    }

    public static ConstructQuery create(ConjunctionPattern constructTemplate, QueryBody queryBody) {
        // Equal template and body pairs yield the same instance, found by getHashCode and then
        // confirmed by equal.
        return s_interningManager.intern(constructTemplate, queryBody);
    }

    /** The interning manager. */
    protected static InterningManager2<ConstructQuery, ConjunctionPattern, QueryBody> s_interningManager = new InterningManager2<ConstructQuery, ConjunctionPattern, QueryBody>() {

        @Override
        protected int getHashCode(ConjunctionPattern constructTemplate, QueryBody queryBody) {
            // The hash covers the same two parts that equal compares, so equal inputs always land
            // in the same bucket; keep the two in step.
            return hashCode(constructTemplate.hashCode(), queryBody.hashCode());
        }

        @Override
        protected boolean equal(ConstructQuery constructQuery, ConjunctionPattern constructTemplate, QueryBody queryBody) {
            return constructQuery.m_constructTemplate.equals(constructTemplate) && constructQuery.m_queryBody.equals(queryBody);
        }

        @Override
        protected ConstructQuery newObject(ConjunctionPattern constructTemplate, QueryBody queryBody) {
            return new ConstructQuery(constructTemplate, queryBody);
        }

    };

    protected Object readResolve() {
        // Deserialization maps the object back to the canonical interned instance, so equal
        // queries still share one object.
        return s_interningManager.intern(m_constructTemplate, m_queryBody);
    }

}
