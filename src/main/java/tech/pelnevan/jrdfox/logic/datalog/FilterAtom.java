/*
 * Models a filter condition in a rule body as a single expression, interned on that expression
 * alone. Its argument list holds the variables found by walking the expression, so a filter
 * exposes the variables it tests. create and deserialization both return the shared instance from
 * s_interningManager, and toString prints FILTER(expression).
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
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents a filter in expression in rule body.
 *
 */
public class FilterAtom extends Atom {

    protected final Expression              m_expression;

    private static final long serialVersionUID = 720285596721816729L;

    /**
     * Hashing and equality delegate directly to the expression, so equal expressions yield one
     * FilterAtom.
     */
    protected static InterningManager1<FilterAtom,Expression> s_interningManager=
        new InterningManager1<>() {

            protected int getHashCode(Expression expression) {
                return expression.hashCode();
            }

            protected boolean equal(FilterAtom object,Expression expression) {
                return object.m_expression.equals(expression);
            }

            protected FilterAtom newObject(Expression expression) {
                return new FilterAtom(expression);
            }

        };

    /**
     * Unlike BindAtom, no extra variable is appended: the arguments are only the visited
     * variables, one entry per visit with repeats kept. An expression with no variables gets an
     * empty list.
     */
    protected static ImmutableArrayList<Term> getArguments(Expression expression) {
        List<Term> arguments=new ArrayList<>();
        expression.accept(new LogicWalker() {
            public Void visit(Variable variable) {
                arguments.add(variable);
                return super.visit(variable);
            }
        });
        return ImmutableArrayList.create(arguments,Term.EMPTY_ARRAY);
    }

    protected FilterAtom(Expression expression) {
        super(getArguments(expression));
        m_expression=expression;
    }

    public Expression getExpression() {
        return m_expression;
    }

    // LogicObject

    @Override
    public <E> E accept(LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> buffer) {
        buffer.accept("FILTER(");
        m_expression.toString(prefixes,buffer);
        buffer.accept(")");
    }

    // Interning

    public static FilterAtom create(Expression expression) {
        return s_interningManager.intern(expression);
    }    

    /**
     * Deserialization returns the interned instance for the same expression instead of the copy
     * just read.
     */
    protected Object readResolve() {
        return s_interningManager.intern(m_expression);
    }

}
