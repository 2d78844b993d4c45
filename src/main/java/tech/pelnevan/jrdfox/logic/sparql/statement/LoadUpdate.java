package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.util.Objects;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.util.InterningManager4;
import tech.pelnevan.jrdfox.util.Primes;

/**
 * Represents a LOAD update.
 */
public class LoadUpdate extends Update {

    /**
     * The silent flag.
     */
    protected final boolean m_silent;
    /**
     * Whether the update is an addition or a deletion.
     */
    protected final UpdateType m_updateType;
    /**
     * The IRI of the source.
     */
    protected final String m_sourceIRI;
    /**
     * The name of the target graph, if any. If not provided, the datastore default
     * graph is considered to be the target.
     */
    protected final TupleTableName m_targetGraph;

    private static final long serialVersionUID = 7898076104363477848L;

    /**
     * Constructor.
     * 
     * @param silent whether the update is done silently.
     * @param updateType whether the update should cause addition or deletion
     * @param sourceIRI the IRI of the source resource
     * @param targetGraph the name of the target graph, if it is different from the default graph, within the datastore
     */
    protected LoadUpdate(boolean silent, UpdateType updateType, String sourceIRI, TupleTableName targetGraph) {
        // The LOAD keyword, the optional SILENT flag and the target graph are all printed by
        // toString. A null target graph means the default graph.
        m_silent = silent;
        m_updateType = updateType;
        m_sourceIRI = sourceIRI;
        m_targetGraph = targetGraph;
    }

    /**
     * @return the silent flag
     */
    public boolean getSilent() {
        return m_silent;
    }

    /**
     * @return the update type
     */
    public UpdateType getUpdateType() {
        return m_updateType;
    }

    /**
     * @return the IRI of the source
     */
    public String getSourceIRI() {
        return m_sourceIRI;
    }

    /**
     * @return the target graph
     */
    public TupleTableName getTargetGraph() {
        return m_targetGraph;
    }

    @Override
    public <E> E accept(LogicVisitor<E> logicVisitor) {
        return logicVisitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes, Consumer<String> consumer) {
        // Any update type other than ADDITION prints UNLOAD.
        consumer.accept(m_updateType == UpdateType.ADDITION ? "LOAD " : "UNLOAD ");
        if (m_silent)
            consumer.accept("SILENT ");
        // The source IRI is written through prefixes.encodeIRI rather than emitted as a raw
        // string.
        consumer.accept(prefixes.encodeIRI(m_sourceIRI));
        // A null target graph omits the INTO GRAPH clause.
        if (m_targetGraph != null) {
            consumer.accept(" INTO GRAPH ");
            // The target graph's name is an IRI, so it is printed as one.
            prefixes.encodeIRI(m_targetGraph.getName(), consumer);
        }
    }

    /**
     * @param silent whether the update is silent or not
     * @param updateType whether the update should cause addition or deletion
     * @param sourceIRI the IRI of the source
     * @param targetGraph, if not null, will cause non-default graph update
     * @return a LOAD update. Canonical object will also be returned.
     */
    public static LoadUpdate create(boolean silent, UpdateType updateType, String sourceIRI, TupleTableName targetGraph) {
        // sourceIRI must be non-null, because both the hash and the equality call methods on it.
        return s_interningManager.intern(silent, updateType, sourceIRI, targetGraph);
    }

    /** The interning manager. */
    protected static InterningManager4<LoadUpdate, Boolean, UpdateType, String, TupleTableName> s_interningManager = new InterningManager4<LoadUpdate, Boolean, UpdateType, String, TupleTableName>() {

        @Override
        protected int getHashCode(Boolean silent, UpdateType updateType, String sourceIRI, TupleTableName targetGraph) {
            // The update type is hashed through getValue, and a null target graph contributes 0.
            return hashCode(hashCode(hashCode(Primes.SMALL_PRIMES[silent ? 1 : 2], Integer.hashCode(updateType.getValue())), sourceIRI.hashCode()), Objects.hashCode(targetGraph));
        }

        @Override
        protected boolean equal(LoadUpdate loadUpdate, Boolean silent, UpdateType updateType, String sourceIRI, TupleTableName targetGraph) {
            return loadUpdate.m_silent == silent && loadUpdate.m_updateType.equals(updateType) && loadUpdate.m_sourceIRI.equals(sourceIRI) && Objects.equals(loadUpdate.m_targetGraph, targetGraph);
        }

        @Override
        protected LoadUpdate newObject(Boolean silent, UpdateType updateType, String sourceIRI, TupleTableName targetGraph) {
            return new LoadUpdate(silent, updateType, sourceIRI, targetGraph);
        }

    };

    protected Object readResolve() {
        // Deserialization returns the canonical interned instance for these four fields.
        return s_interningManager.intern(m_silent, m_updateType, m_sourceIRI, m_targetGraph);
    }

}
