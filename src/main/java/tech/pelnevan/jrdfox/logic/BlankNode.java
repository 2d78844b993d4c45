package tech.pelnevan.jrdfox.logic;

import java.io.Serializable;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * A blank node.  Multiple <code>BlankNode</code> objects with the same external ID are
 * identical, so objects of this class should be compared using <code>==</code>.  If you
 * serialize an object and then read it back, then you will get the same,
 * <code>==</code>-identical object.
 */
public class BlankNode extends Resource implements Serializable {

    private static final long serialVersionUID = 1011338637407853168L;

    protected final String m_id;

    protected BlankNode(
            String id) {
        m_id = id;
    }

    /**
     * @return the external ID of this blank node.
     */
    public String getID() {
        return m_id;
    }

    @Override
    public <E> E accept(
            LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(
            Prefixes prefixes,
            Consumer<String> consumer,
            LogicFormat logicFormat) {
        // Printed as "_:" plus the ID with no escaping, so the ID must already be valid in that
        // syntax.
        consumer.accept("_:");
        consumer.accept(m_id);
    }

    protected Object readResolve() {
        // Replaces the deserialized copy with the interned node for the same ID, keeping ==
        // comparison valid.
        return s_interningManager.intern(m_id);
    }

    /**
     * If an object is already in the {@link InterningManager1}, return the same, <code>==</code>-identical object;
     * otherwise, create a new object, add it to the {@link InterningManager1}, and return that object.
     *
     * @param id the ID of the blank node.
     * @return the interned object.
     */
    public static BlankNode create(
            String id) {
        return s_interningManager.intern(id);
    }

    protected static final InterningManager1<BlankNode,String> s_interningManager = new InterningManager1<BlankNode,String>() {

        @Override
        protected boolean equal(
                BlankNode value,
                String id) {
            // IDs are compared by string value, not by identity, since IDs are not interned.
            return
                    value.m_id.equals(id);
        }

        @Override
        protected int getHashCode(
                String id) {
            return id.hashCode();
        }

        @Override
        protected BlankNode newObject(
                String id) {
            return new BlankNode(id);
        }

    };

}
