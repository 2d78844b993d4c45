/*
 * Base class for body formulas: it holds the term list each subclass computes in its constructor
 * and passes up, and getArguments hands back that stored list itself.
 */
package tech.pelnevan.jrdfox.logic.datalog;

import java.util.List;

import tech.pelnevan.jrdfox.logic.LogicObject;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;

/**
 * Represents 'a formula' that can appear in 'body' of rules.
 *
 */
public abstract class BodyFormula extends LogicObject {

    protected final ImmutableArrayList<Term> m_arguments;

    private static final long serialVersionUID = -6711389870980625880L;

    public final static BodyFormula[] EMPTY_ARRAY=new BodyFormula[0]; 

    protected BodyFormula(ImmutableArrayList<Term> arguments) {
        m_arguments=arguments;
    }

    public List<Term> getArguments() {
        return m_arguments;
    }

}
