package tech.pelnevan.jrdfox.logic;

import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;

/**
 * A formula that can appear in the body of a rule.
 */
public abstract class BodyFormula extends Formula {

    private static final long serialVersionUID = 2531708375675978810L;

    /**
     * An empty array of body formulas.
     */
    public static final BodyFormula[] NO_LITERALS = new BodyFormula[0];

    protected final ImmutableArrayList<Term> m_arguments;

    protected BodyFormula(
            Term[] arguments) {
        // The arguments are wrapped in an immutable list; the getters below read its backing array
        // directly.
        m_arguments = new ImmutableArrayList<>(arguments);
    }

    /**
     * @return an immutable array list of the arguments of this atom.
     */
    public List<Term> getArguments() {
        return m_arguments;
    }

    /**
     * @return the number of arguments of this atom.
     */
    public int getNumberOfArguments() {
        return m_arguments.m_elements.length;
    }

    /**
     * Return the argument with a given index.  Arguments are indexed starting from <code>0</code>.
     *
     * @param index an index of an argument.
     * @return the argument with index <code>index</code>.
     */
    public Term getArgument(
            int index) {
        // An index outside 0 to getNumberOfArguments() - 1 throws ArrayIndexOutOfBoundsException.
        return m_arguments.m_elements[index];
    }

    /**
     * @return a simplified version of this body formula.
     */
    public abstract BodyFormula simplify();

    @Override
    public abstract <E> E accept(
            LogicVisitor<E> visitor);

    @Override
    public abstract void toString(
            Prefixes prefixes,
            Consumer<String> consumer,
            LogicFormat logicFormat);

}
