package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.util.InterningManager;

/**
 * It represents a SPARQL service pattern, which is a SPARQL query pattern in the form <code>SERVICE <endpoint> <pattern></code>, where
 * <code>endpoint</code> is a SPARQL endpoint and <code>pattern</code> is a SPARQL query pattern.
 *  
 */
public class ServicePattern
    extends
        QueryPattern {

    private static final long serialVersionUID = 1926518549219155581L;

    protected final IRI m_serviceEndpoint;
    /**
     * When set, toString writes "SILENT " after "SERVICE". It is also part of the hash and the
     * equality test.
     */
    protected final boolean m_silent;
    protected final GroupGraphPattern m_argument;

    protected ServicePattern(
        IRI serviceEndpoint,
        boolean silent,
        GroupGraphPattern argument
    ) {
        super();
        m_serviceEndpoint = serviceEndpoint;
        m_silent = silent;
        m_argument = argument;
    }

    /**
     * 
     * @return The IRI of the service endpoint that is used to evaluate the pattern.
     */
    public IRI getServiceEndpoint() {
        return m_serviceEndpoint;
    }

    /**
     * 
     * @return <code>true</code> if the evaluation of this service pattern can fail silently.
     */
    public boolean getSilent() {
        return m_silent;
    }

    /**
     * 
     * @return A SPARQL pattern to evaluate on the service endpoint.
     */
    public GroupGraphPattern getArgument() {
        return m_argument;
    }

    @Override
    public <E> E accept(
        LogicVisitor<E> visitor
    ) {
        return visitor.visit(this);
    }

    @Override
    public void toString(
        Prefixes prefixes,
        Consumer<String> resultConsumer
    ) {
        // Output takes the form "SERVICE [SILENT ]endpoint pattern", with one space before the
        // pattern.
        resultConsumer.accept("SERVICE ");
        if (m_silent)
            resultConsumer.accept("SILENT ");
        m_serviceEndpoint.toString(
            prefixes,
            resultConsumer
        );
        resultConsumer.accept(" ");
        m_argument.toString(
            prefixes,
            resultConsumer
        );
    }

    /**
     * Creates an interned service pattern.
     * 
     * @param serviceEndpoint The IRI of the service endpoint that is used to evaluate the pattern.
     * @param silent <code>true</code> if the evaluation of this service pattern can fail silently.
     * @param argument A SPARQL pattern to evaluate on the service endpoint.
     * @return An interned service pattern.
     */
    public static ServicePattern create(
        IRI serviceEndpoint,
        boolean silent,
        GroupGraphPattern argument
    ) {
        // The silent flag feeds the hash and is compared in interningEquals. The silent and
        // non-silent forms of the same endpoint and pattern are therefore distinct interned
        // objects.
        return InterningManager.s_instance.intern(
            hashCode(
                s_classHashCodeTimes31,
                serviceEndpoint,
                silent,
                argument
            ),
            ServicePattern.class,
            s_creator,
            serviceEndpoint,
            silent,
            argument
        );
    }

    @Override
    protected boolean interningEquals(
        Class<?> objectClass,
        Object serviceEndpoint,
        Object silent,
        Object argument
    ) {
        // The cast unboxes silent, so a null here would throw a NullPointerException. create
        // always passes a primitive, which gets boxed.
        return
            objectClass == ServicePattern.class &&
            m_serviceEndpoint.equals(serviceEndpoint) &&
            m_silent == (boolean)silent &&
            m_argument.equals(argument);
    }

    /**
     * Deserialization builds a fresh object, so it is re-created through create to recover the
     * interned instance.
     */
    protected Object readResolve() {
        return ServicePattern.create(
            m_serviceEndpoint,
            m_silent,
            m_argument
        );
    }

    protected static final int s_classHashCodeTimes31;

    static {
        s_classHashCodeTimes31 = 31 * ServicePattern.class.hashCode();
    }

    protected static InterningManager.Creator s_creator = new InterningManager.Creator() {

        @Override
        public InterningManager.InternedObject create(
            Object serviceEndpoint,
            Object silent,
            Object argument
        ) {
            // These unchecked casts depend on create passing endpoint, flag and pattern in exactly
            // this order.
            return new ServicePattern(
                (IRI)serviceEndpoint,
                (boolean)silent,
                (GroupGraphPattern)argument
            );
        }

    };

}
