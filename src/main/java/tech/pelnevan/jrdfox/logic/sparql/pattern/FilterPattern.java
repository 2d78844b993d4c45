/*
 * Models a SPARQL FILTER over one expression, created through create, which interns by the
 * expression using its hashCode and equals. toString chooses the surface form from the
 * expression's runtime type, and readResolve routes deserialized objects back through the same
 * interning.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents <code>FILTER Expression</code>.
 *
 */
public class FilterPattern extends QueryPattern {

    private static final long serialVersionUID = -492793493767513698L;

    protected final Expression m_expression;

    protected FilterPattern(Expression expression) {
	m_expression=expression;
    }

    /**
     * @return filter expression
     */
    public Expression getExpression() {
	return m_expression;
    }

    @Override
    public <R> R accept(LogicVisitor<R> visitor) {
	return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> stringConsumer) {
	stringConsumer.accept("FILTER");
	// An ExistenceExpression is written after a single space with no parentheses added. Any other
	// expression is wrapped, so an expression e prints as FILTER(e).
	if (m_expression instanceof ExistenceExpression) {
	    stringConsumer.accept(" ");
	    m_expression.toString(prefixes,stringConsumer);
	} else {
	    stringConsumer.accept("(");
	    m_expression.toString(prefixes,stringConsumer);
	    stringConsumer.accept(")");
	}
    }

    // Interning
    protected static InterningManager1<FilterPattern,Expression> s_interningManager=
	    new InterningManager1<FilterPattern,Expression>() {

		@Override
		protected int getHashCode(Expression expression) {
		    // Hash and match test both depend only on the expression. Two filters over equal
		    // expressions therefore reach the same entry in the manager.
		    return expression.hashCode();
		}

		@Override
		protected boolean equal(FilterPattern filterPattern,Expression expression) {
		    return filterPattern.m_expression.equals(expression);
		}

		@Override
		protected FilterPattern newObject(Expression expression) {
		    return new FilterPattern(expression);
		}
	    };

    public static FilterPattern create(Expression expression) {
	return s_interningManager.intern(expression);
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_expression);
    }

}
