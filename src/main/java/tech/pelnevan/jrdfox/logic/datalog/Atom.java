package tech.pelnevan.jrdfox.logic.datalog;

import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;

/**
 * Represents an 'atom' to be used in rule bodies. All subclasses are interned and immutable.
 *
 */
public abstract class Atom extends BodyFormula {

    /**
     * Subclasses are interned, so atoms are compared by identity throughout.
     */
    private static final long serialVersionUID = 8493489045859065372L;

    public final static Atom[] EMPTY_ARRAY=new Atom[0]; 

    protected Atom(ImmutableArrayList<Term> arguments) {
        super(arguments);
    }

}
