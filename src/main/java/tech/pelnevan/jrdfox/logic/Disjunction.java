package tech.pelnevan.jrdfox.logic;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * A disjunction of formulas, which are read as
 * <blockquote><i>F</i><sub>1</sub>UNION…UNION<i>F</i><sub><i>n</i></sub></blockquote>.
 * Multiple <code>Disjunction</code> objects with the same arguments are
 * identical, so objects of this class should be compared using <code>==</code>. If you
 * serialize an object and then read it back, then you will get the same,
 * <code>==</code>-identical object.
 */
public class Disjunction extends Formula {

    private static final long serialVersionUID = 2171202269664151202L;

    protected final ImmutableArrayList<Formula> m_disjuncts;

    protected Disjunction(
            List<Formula> disjuncts) {
        // The list is copied into an array, so later changes to the caller's list do not affect
        // this disjunction.
        m_disjuncts = new ImmutableArrayList<>(disjuncts.toArray(NO_FORMULAS));
    }

    /**
     * @return an immutable array list of the disjuncts of this disjunction.
     */
    public List<Formula> getDisjuncts() {
        return m_disjuncts;
    }

    /**
     * @return the number of disjuncts of this disjunction.
     */
    public int getNumberOfDisjuncts() {
        return m_disjuncts.m_elements.length;
    }

    /**
     * Return the disjunct of this disjunction with a given index.  Disjuncts are indexed starting from <code>0</code>.
     *
     * @param index an index of a disjunct.
     * @return the disjunct with index <code>index</code>.
     */
    public Formula getDisjunct(
            int index) {
        return m_disjuncts.m_elements[index];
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
        for (int index = 0; index < m_disjuncts.m_elements.length; ++index) {
            if (index != 0)
                consumer.accept(" UNION ");
            // Every disjunct is braced whatever its type, as UNION requires a group on each side.
            consumer.accept("{ ");
            m_disjuncts.m_elements[index].toString(prefixes, consumer, logicFormat);
            consumer.accept(" }");
        }
    }

    protected Object readResolve() {
        // Replaces the deserialized copy with the interned disjunction so == comparison stays
        // valid.
        return s_interningManager.intern(m_disjuncts);
    }

    /**
     * If an object is already in the {@link InterningManager1}, return the same, <code>==</code>-identical object;
     * otherwise, create a new object, add it to the {@link InterningManager1}, and return that object.
     *
     * @param disjuncts the arguments of the disjunction.
     * @return the interned object.
     */
    public static Disjunction create(
            List<Formula> disjuncts) {
        // Order matters: the same disjuncts in another order give a different object.
        return s_interningManager.intern(disjuncts);
    }

    /**
     * If an object is already in the {@link InterningManager1}, return the same, <code>==</code>-identical object;
     * otherwise, create a new object, add it to the {@link InterningManager1}, and return that object.
     *
     * @param disjuncts the arguments of the disjunction.
     * @return the interned object.
     */
    public static Disjunction create(
            Formula... disjuncts) {
        return create(Arrays.asList(disjuncts));
    }

    protected static final InterningManager1<Disjunction, List<Formula>> s_interningManager = new InterningManager1<Disjunction, List<Formula>>() {

        @Override
        protected boolean equal(
                Disjunction value,
                List<Formula> disjuncts) {
            // Length is compared first; an empty disjunction is allowed and prints as an empty
            // string.
            return
                value.m_disjuncts.m_elements.length == disjuncts.size() &&
                equals(value.m_disjuncts.m_elements, disjuncts);
        }

        @Override
        protected int getHashCode(
                List<Formula> disjuncts) {
            return hashCode(disjuncts);
        }

        @Override
        protected Disjunction newObject(
                List<Formula> disjuncts) {
            return new Disjunction(disjuncts);
        }

    };

}
