package tech.pelnevan.jrdfox.logic.sparql.statement;

import tech.pelnevan.jrdfox.util.ImmutableQueryBody;

/**
 * A SPARQL query with a query body.
 */
public abstract class Query extends Statement {

    /**
     * The query body.
     */
    protected final ImmutableQueryBody m_queryBody;

    private static final long serialVersionUID = 1646488856151301312L;

    /**
     * Constructor.
     * 
     * @param queryBody the query body.
     */
    protected Query(ImmutableQueryBody queryBody) {
        // Subclasses pass an already immutable body. ConstructQuery converts its body with
        // QueryBody.createImmutable first.
        m_queryBody = queryBody;
    }

}
