package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.util.Objects;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.util.InterningManager6;
import tech.pelnevan.jrdfox.util.Primes;

/**
 * Represents one of ADD/CLEAR/COPY/CREATE/DROP/MOVE update statement.
 */
public class GraphUpdate extends Update {

    /**
     * Possible types of updates.
     */
    public static enum GraphUpdateType {
        /**
         * Ordinals index Primes.SMALL_PRIMES in the hash. Each constant therefore needs a table
         * entry, and reordering the constants changes hash codes.
         */
        ADD,
        CLEAR,
        COPY,
        CREATE,
        DROP,
        MOVE
    }

    /**
     * Possible types of graph specifications.
     */
    public static enum GraphSpecification {
        /**
         * ABSENT falls to the default branch in toString, so nothing is printed for it. Its
         * ordinal also indexes Primes.SMALL_PRIMES in the hash.
         */
        ABSENT,
        DEFAULT,
        NAMED,
        ALL,
        GIVEN
    }

    /**
     * The type of update
     */
    protected final GraphUpdateType m_graphUpdateType;
    /**
     * The silent flag
     */
    protected final boolean m_silent;
    /**
     * The type of the source graph specification
     */
    protected final GraphSpecification m_sourceGraphSpecification;
    /**
     * The source graph, if given
     */
    protected final Resource m_sourceGraph;
    /**
     * The type of the target graph specification
     */
    protected final GraphSpecification m_targetGraphSpecification;
    /**
     * The target graph, if given
     */
    protected final Resource m_targetGraph;

    private static final long serialVersionUID = -6709967746547893013L;

    /**
     * Constructor.
     * 
     * @param graphUpdateType the type of the update
     * @param silent whether the update is done silently
     * @param sourceGraphSpecification the specification of the source graph
     * @param sourceGraph the name of the source graph
     * @param targetGraphSpecification the specification of the target graph
     * @param targetGraph the name of the target graph
     */
    protected GraphUpdate(GraphUpdateType graphUpdateType, boolean silent, GraphSpecification sourceGraphSpecification, Resource sourceGraph, GraphSpecification targetGraphSpecification, Resource targetGraph) {
        m_graphUpdateType = graphUpdateType;
        m_silent = silent;
        m_sourceGraphSpecification = sourceGraphSpecification;
        m_sourceGraph = sourceGraph;
        m_targetGraphSpecification = targetGraphSpecification;
        m_targetGraph = targetGraph;
    }

    /**
     * @return the type of the update
     */
    public GraphUpdateType getGraphUpdateType() {
        return m_graphUpdateType;
    }

    /**
     * @return whether the update is done silently
     */
    public boolean getSilent() {
        return m_silent;
    }

    /**
     * @return the specification of the source graph
     */
    public GraphSpecification getSourceGraphSpecification() {
        return m_sourceGraphSpecification;
    }

    /**
     * @return the name of the source graph
     */
    public Resource getSourceGraph() {
        return m_sourceGraph;
    }

    /**
     * @return the specification of the target graph
     */
    public GraphSpecification getTargetGraphSpecification() {
        return m_targetGraphSpecification;
    }

    /**
     * @return the name of the target graph
     */
    public Resource getTargetGraph() {
        return m_targetGraph;
    }

    @Override
    public <E> E accept(LogicVisitor<E> logicVisitor) {
        return logicVisitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes, Consumer<String> consumer) {
        // Every constant has a case here, so a newly added constant would print no keyword.
        switch (m_graphUpdateType) {
        case ADD:
            consumer.accept("ADD ");
            break;
        case CLEAR:
            consumer.accept("CLEAR ");
            break;
        case COPY:
            consumer.accept("COPY ");
            break;
        case CREATE:
            consumer.accept("CREATE ");
            break;
        case DROP:
            consumer.accept("DROP ");
            break;
        case MOVE:
            consumer.accept("MOVE ");
            break;
        }
        if (m_silent)
            consumer.accept("SILENT ");
        // Only ADD, COPY and MOVE have a source and the " TO " separator. CLEAR, CREATE and DROP
        // print only the target. For example, COPY SILENT from GIVEN g to DEFAULT prints "COPY
        // SILENT GRAPH g TO DEFAULT".
        switch (m_graphUpdateType) {
        case ADD:
        case COPY:
        case MOVE:
            switch (m_sourceGraphSpecification) {
            case DEFAULT:
                consumer.accept("DEFAULT");
                break;
            case NAMED:
                consumer.accept("NAMED");
                break;
            case ALL:
                consumer.accept("ALL");
                break;
            case GIVEN:
                consumer.accept("GRAPH ");
                // m_sourceGraph must be non-null whenever the source specification is GIVEN.
                m_sourceGraph.toString(prefixes, consumer);
                break;
            default:
                break;
            }
            consumer.accept(" TO ");
            break;
        default:
            break;
        }
        switch (m_targetGraphSpecification) {
        case DEFAULT:
            consumer.accept("DEFAULT");
            break;
        case NAMED:
            consumer.accept("NAMED");
            break;
        case ALL:
            consumer.accept("ALL");
            break;
        case GIVEN:
            consumer.accept("GRAPH ");
            // m_targetGraph must be non-null whenever the target specification is GIVEN.
            m_targetGraph.toString(prefixes, consumer);
            break;
        default:
            break;
        }
    }

    /**
     * @param graphUpdateType the type of the update
     * @param silent whether the update is done silently
     * @param sourceGraphSpecification the specification of the source graph
     * @param sourceGraph the name of the source graph, if needed
     * @param targetGraphSpecification the specification of the target graph
     * @param targetGraph the name of the target graph, if needed
     * @return a GraphUpdate statement. Canonical object will also be returned.
     */
    public static GraphUpdate create(GraphUpdateType graphUpdateType, boolean silent, GraphSpecification sourceGraphSpecification, Resource sourceGraph, GraphSpecification targetGraphSpecification, Resource targetGraph) {
        // silent is boxed to Boolean here. Both this method and readResolve pass a primitive, so
        // the unboxing in the interning manager never sees null.
        return s_interningManager.intern(graphUpdateType, silent, sourceGraphSpecification, sourceGraph, targetGraphSpecification, targetGraph);
    }

    /** The interning manager. */
    protected static InterningManager6<GraphUpdate, GraphUpdateType, Boolean, GraphSpecification, Resource, GraphSpecification, Resource> s_interningManager = new InterningManager6<GraphUpdate, GraphUpdateType, Boolean, GraphSpecification, Resource, GraphSpecification, Resource>() {

        @Override
        protected int getHashCode(GraphUpdateType graphUpdateType, Boolean silent, GraphSpecification sourceGraphSpecification, Resource sourceGraph, GraphSpecification targetGraphSpecification, Resource targetGraph) {
            // silent maps to the prime at index 1 when true and index 2 when false. A null source
            // or target graph hashes to 0 through Objects.hashCode.
            return hashCode(hashCode(hashCode(hashCode(hashCode(Primes.SMALL_PRIMES[graphUpdateType.ordinal()], Primes.SMALL_PRIMES[silent ? 1 : 2]), Primes.SMALL_PRIMES[sourceGraphSpecification.ordinal()]), Objects.hashCode(sourceGraph)), Primes.SMALL_PRIMES[targetGraphSpecification.ordinal()]), Objects.hashCode(targetGraph));
        }

        @Override
        protected boolean equal(GraphUpdate graphUpdate, GraphUpdateType graphUpdateType, Boolean silent, GraphSpecification sourceGraphSpecification, Resource sourceGraph, GraphSpecification targetGraphSpecification, Resource targetGraph) {
            // m_silent == silent unboxes the Boolean argument. The graph names are compared with
            // Objects.equals, so null matches only null.
            return graphUpdate.m_graphUpdateType.equals(graphUpdateType) && graphUpdate.m_silent == silent && graphUpdate.m_sourceGraphSpecification.equals(sourceGraphSpecification) && Objects.equals(graphUpdate.m_sourceGraph, sourceGraph) && graphUpdate.m_targetGraphSpecification.equals(targetGraphSpecification) && Objects.equals(graphUpdate.m_targetGraph, targetGraph);
        }

        @Override
        protected GraphUpdate newObject(GraphUpdateType graphUpdateType, Boolean silent, GraphSpecification sourceGraphSpecification, Resource sourceGraph, GraphSpecification targetGraphSpecification, Resource targetGraph) {
            return new GraphUpdate(graphUpdateType, silent, sourceGraphSpecification, sourceGraph, targetGraphSpecification, targetGraph);
        }

    };

    protected Object readResolve() {
        // Deserialization returns the canonical interned instance for all six fields.
        return s_interningManager.intern(m_graphUpdateType, m_silent, m_sourceGraphSpecification, m_sourceGraph, m_targetGraphSpecification, m_targetGraph);
    }

}
