/*
 * Models a SPARQL BIND clause as an immutable pair of an expression and the variable it is bound
 * to, with instances obtained through create, which hands the pair to a shared interning manager.
 * The manager's three hooks give the hash of a pair, test a stored instance against a pair, and
 * build a new instance, so equal pairs passed to create are meant to yield one object. toString
 * writes the clause part by part into a consumer, and readResolve sends deserialized objects
 * through the same manager.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * Represents a SPARQL pattern of the form <code>BIND(EXPRESSION AS VARIABLE)</code>.
 *
 */
public class BindPattern extends QueryPattern {

    private static final long serialVersionUID = -1677511413267476117L;

    protected final Expression m_expression;
    protected final Variable m_boundVariable;

    /**
     * Protected so that outside code goes through create and its interning; both arguments are
     * stored exactly as passed.
     */
    protected BindPattern(Expression expression,Variable boundVariable) {
	m_expression=expression;
	m_boundVariable=boundVariable;
    }

    /**
     * @return The expression that is to get bound to a variable.
     */
    public Expression getExpression() {
	return m_expression;
    }

    /**
     * @return The variable this expression is to get bound to.
     */
    public Variable getBoundVariable() {
	return m_boundVariable;
    }

    @Override
    public <R> R accept(LogicVisitor<R> visitor) {
	return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> stringConsumer) {
	// For expression e and variable ?v the consumer receives BIND(, then e's text, then " AS ",
	// then ?v's text, then ), with each part rendered by its own toString using the same prefixes.
	stringConsumer.accept("BIND(");
	m_expression.toString(prefixes,stringConsumer);
	stringConsumer.accept(" AS ");
	m_boundVariable.toString(prefixes,stringConsumer);
	stringConsumer.accept(")");
    }

    // Interning
    protected static InterningManager2<BindPattern,Expression,Variable> s_interningManager=
	    new InterningManager2<BindPattern,Expression,Variable>() {

		@Override
		protected int getHashCode(Expression expression,Variable boundVariable) {
		    return hashCode(expression.hashCode(),boundVariable.hashCode());
		}

		@Override
		protected boolean equal(BindPattern bindPattern,
			Expression expression,Variable boundVariable) {
		    return bindPattern.m_expression.equals(expression) &&
			    bindPattern.m_boundVariable.equals(boundVariable);
		}

		@Override
		protected BindPattern newObject(Expression expression,
			Variable boundVariable) {
		    return new BindPattern(expression,boundVariable);
		}
	    };

    public static BindPattern create(Expression expression,Variable boundVariable) {
	return s_interningManager.intern(expression,boundVariable);
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_expression,m_boundVariable);
    }

}
