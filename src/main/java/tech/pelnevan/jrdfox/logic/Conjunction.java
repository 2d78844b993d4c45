package tech.pelnevan.jrdfox.logic;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * A conjunction of formulas, which are read as
 * <blockquote><i>F</i><sub>1</sub>.…<i>F</i><sub><i>n</i></sub></blockquote>.
 * Multiple <code>Conjunction</code> objects with the same arguments are
 * identical, so objects of this class should be compared using <code>==</code>. If you
 * serialize an object and then read it back, then you will get the same,
 * <code>==</code>-identical object.
 */
public class Conjunction extends Formula {

    private static final long serialVersionUID = 692139515814760245L;

    protected final ImmutableArrayList<Formula> m_conjuncts;

    protected Conjunction(
            List<Formula> conjuncts) {
        // The list is copied into an array, so later changes to the caller's list do not affect
        // this conjunction.
        m_conjuncts = new ImmutableArrayList<>(conjuncts.toArray(NO_FORMULAS));
    }

    /**
     * @return an immutable array list of the conjuncts of this conjunction.
     */
    public List<Formula> getConjuncts() {
        return m_conjuncts;
    }

    /**
     * @return the number of conjuncts of this conjunction.
     */
    public int getNumberOfConjuncts() {
        return m_conjuncts.m_elements.length;
    }

    /**
     * Return the conjunct of this conjunction with a given index.  Conjuncts are indexed starting from <code>0</code>.
     *
     * @param index an index of a conjunct.
     * @return the conjunct with index <code>index</code>.
     */
    public Formula getConjunct(
            int index) {
        return m_conjuncts.m_elements[index];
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
        for (int index = 0; index < m_conjuncts.m_elements.length; ++index) {
            if (index != 0)
                consumer.accept(" . ");
            // Nested group formulas are braced so they stay separate groups; an unbraced nested
            // conjunction would merge with its neighbours.
            if (m_conjuncts.m_elements[index] instanceof Conjunction || 
                    m_conjuncts.m_elements[index] instanceof Optional || 
                    m_conjuncts.m_elements[index] instanceof Minus || 
                    m_conjuncts.m_elements[index] instanceof Query) {
                consumer.accept("{ ");
                m_conjuncts.m_elements[index].toString(prefixes, consumer, logicFormat);
                consumer.accept(" }");
            }
            else
                m_conjuncts.m_elements[index].toString(prefixes, consumer, logicFormat);
        }
    }

    protected Object readResolve() {
        // Replaces the deserialized copy with the interned conjunction so == comparison stays
        // valid.
        return s_interningManager.intern(m_conjuncts);
    }

    /**
     * If an object is already in the {@link InterningManager1}, return the same, <code>==</code>-identical object;
     * otherwise, create a new object, add it to the {@link InterningManager1}, and return that object.
     *
     * @param conjuncts the arguments of the conjunction.
     * @return the interned object.
     */
    public static Conjunction create(
            List<Formula> conjuncts) {
        // Conjunct order matters: the same conjuncts in another order give a different object.
        return s_interningManager.intern(conjuncts);
    }

    /**
     * If an object is already in the {@link InterningManager1}, return the same, <code>==</code>-identical object;
     * otherwise, create a new object, add it to the {@link InterningManager1}, and return that object.
     *
     * @param conjuncts the arguments of the conjunction.
     * @return the interned object.
     */
    public static Conjunction create(
            Formula... conjuncts) {
        return create(Arrays.asList(conjuncts));
    }

    protected static final InterningManager1<Conjunction, List<Formula>> s_interningManager = new InterningManager1<Conjunction, List<Formula>>() {

        @Override
        protected boolean equal(
                Conjunction value,
                List<Formula> conjuncts) {
            // The size is compared before the elements; an empty list is accepted, and its
            // toString prints nothing.
            return
                value.m_conjuncts.m_elements.length == conjuncts.size() &&
                equals(value.m_conjuncts.m_elements, conjuncts);
        }

        @Override
        protected int getHashCode(
                List<Formula> conjuncts) {
            // The hash depends on element order, which is consistent with the order-sensitive
            // equality above.
            return hashCode(conjuncts);
        }

        @Override
        protected Conjunction newObject(
                List<Formula> conjuncts) {
            return new Conjunction(conjuncts);
        }

    };

}
