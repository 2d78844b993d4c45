/*
 * Holds a SPARQL update made of a source IRI, an optional target graph, a silent flag and an
 * update type, and writes it back as LOAD or UNLOAD text. Instances come from create, which hashes
 * the four fields and hands them to the shared InterningManager. The manager matches stored
 * candidates with interningEquals and builds new ones through s_creator, and readResolve routes
 * deserialized copies back through create.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.util.Objects;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.util.InterningManager;
import tech.pelnevan.jrdfox.util.Primes;

public class LoadUpdate
    extends
    Update {

    protected final boolean m_silent;
    protected final UpdateType m_updateType;
    protected final String m_sourceIRI;
    /**
     * Null when no target graph is given; toString then omits the INTO GRAPH clause, and hashing
     * and equality handle the null through Objects.
     */
    protected final Resource m_targetGraph;

    private static final long serialVersionUID = 7898076104363477848L;

    /**
     * Protected so that instances normally come from create, which interns them; the arguments are
     * stored without checks.
     */
    protected LoadUpdate(boolean silent,
        UpdateType updateType,
        String sourceIRI,
        Resource targetGraph) {

        m_silent = silent;
        m_updateType = updateType;
        m_sourceIRI = sourceIRI;
        m_targetGraph = targetGraph;

    }

    public boolean getSilent() {

        return m_silent;

    }

    public UpdateType getUpdateType() {

        return m_updateType;

    }

    public String getSourceIRI() {

        return m_sourceIRI;

    }

    public Resource getTargetGraph() {

        return m_targetGraph;

    }

    @Override
    public <E> E accept(LogicVisitor<E> logicVisitor) {

        return logicVisitor.visit(this);

    }

    @Override
    public void toString(Prefixes prefixes,
        Consumer<String> writer) {

        // Any update type other than ADDITION is written as UNLOAD.
        writer.accept(m_updateType == UpdateType.ADDITION ? "LOAD " : "UNLOAD ");
        if (m_silent)
            writer.accept("SILENT ");
        // The source IRI is written in whatever form prefixes.encodeIRI produces for it.
        writer.accept(prefixes.encodeIRI(m_sourceIRI));
        if (m_targetGraph != null) {
            writer.accept(" INTO GRAPH ");
            m_targetGraph.toString(prefixes, writer);
        }

    }

    public static LoadUpdate create(boolean silent,
        UpdateType updateType,
        String sourceIRI,
        Resource targetGraph) {

        // updateType and sourceIRI are dereferenced here, so neither may be null, while a null
        // targetGraph hashes to 0; true and false map to two different SMALL_PRIMES entries, so
        // they contribute different terms.
        return InterningManager.s_instance.intern(hashCode(s_classHashCodeTimes31,
            Primes.SMALL_PRIMES[silent ? 1 : 2],
            Integer.hashCode(updateType.getValue()),
            sourceIRI.hashCode(),
            Objects.hashCode(targetGraph)),
            LoadUpdate.class,
            s_creator,
            silent,
            updateType,
            sourceIRI,
            targetGraph);

    }

    /**
     * Computed once and used as the seed term of every hash, so different statement classes with
     * equal fields tend to hash apart.
     */
    protected static final int s_classHashCodeTimes31 = 31 * LoadUpdate.class.hashCode();

    protected static InterningManager.Creator s_creator = new InterningManager.Creator() {

        @Override
        public InterningManager.InternedObject create(Object silent,
            Object updateType,
            Object sourceIRI,
            Object targetGraph) {

            return new LoadUpdate((Boolean) silent,
                (UpdateType) updateType,
                (String) sourceIRI,
                (Resource) targetGraph);

        }
    };

    @Override
    protected boolean interningEquals(Class<?> objectClass,
        Object silent,
        Object updateType,
        Object sourceIRI,
        Object targetGraph) {

        // The exact class check keeps other interned types with matching fields from being
        // returned as a LoadUpdate.
        return objectClass == LoadUpdate.class && m_silent == (Boolean) silent && m_updateType.equals(updateType) && m_sourceIRI.equals(sourceIRI) && Objects.equals(m_targetGraph, targetGraph);

    }

    /**
     * Deserialization calls this, so a read-back object is replaced by the interned instance with
     * the same fields.
     */
    protected Object readResolve() {

        return LoadUpdate.create(m_silent, m_updateType, m_sourceIRI, m_targetGraph);

    }
}
