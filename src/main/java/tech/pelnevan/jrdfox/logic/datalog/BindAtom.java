/*
 * Models assigning an expression's value to a variable inside a rule body, interned on the pair of
 * expression and bound variable. The constructor derives the argument list by walking the
 * expression for its variables and appending the bound variable. create and readResolve both route
 * through s_interningManager, and toString prints BIND(expression AS variable).
 */
package tech.pelnevan.jrdfox.logic.datalog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.LogicWalker;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * Represents an assignment 'variable := expression' in rule body.
 *
 */
public class BindAtom extends Atom {

    protected final Expression              m_expression;
    protected final Variable                m_boundVariable;

    private static final long serialVersionUID = 2666297490218893697L;

    /**
     * The hash combines the hash codes of the expression and the bound variable; two requests
     * share an instance only when both compare equal.
     */
    protected static InterningManager2<BindAtom,Expression,Variable> s_interningManager=
        new InterningManager2<>() {

            protected int getHashCode(Expression expression,Variable boundVariable) {
                return hashCode(expression.hashCode(),boundVariable.hashCode());
            }

            protected boolean equal(BindAtom object,Expression expression,Variable boundVariable) {
                return 
                    object.m_expression.equals(expression) &&
                    object.m_boundVariable.equals(boundVariable); 
            }

            protected BindAtom newObject(Expression expression,Variable boundVariable) {
                return new BindAtom(expression,boundVariable);
            }

        };

    /**
     * Each variable the walker visits is added as it is met, with no duplicate check, and the
     * bound variable is appended last. An expression over ?x and ?y bound to ?z gives [?x, ?y, ?z]
     * if the walker meets ?x first.
     */
    protected static ImmutableArrayList<Term> getArguments(Expression expression,Variable boundVariable) {
        List<Term> arguments=new ArrayList<>();
        expression.accept(new LogicWalker() {
            public Void visit(Variable variable) {
                arguments.add(variable);
                return null;
            }
        });
        arguments.add(boundVariable);
        return ImmutableArrayList.create(arguments,Term.EMPTY_ARRAY);
    }

    protected BindAtom(Expression expression,Variable boundVariable) {
        super(getArguments(expression,boundVariable));
        m_expression=expression;
        m_boundVariable=boundVariable;
    }

    public Expression getExpression() {
        return m_expression;
    }

    public Variable getBoundVariable() {
        return m_boundVariable;
    }

    // LogicObject

    @Override
    public <E> E accept(LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> buffer) {
        buffer.accept("BIND(");
        m_expression.toString(prefixes,buffer);
        buffer.accept(" AS ");
        m_boundVariable.toString(prefixes,buffer);
        buffer.accept(")");
    }

    // Interning

    public static BindAtom create(Expression expression,Variable boundVariable) {
        return s_interningManager.intern(expression,boundVariable);
    }    

    /**
     * Replaces a deserialized copy with the interned instance for the same expression and
     * variable.
     */
    protected Object readResolve() {
        return s_interningManager.intern(m_expression,m_boundVariable);
    }

}
