package tech.pelnevan.jrdfox.logic.expression;

import tech.pelnevan.jrdfox.logic.LogicObject;

/**
 * An expression: a term, a function call or an existence test, as it appears in filters, binds
 * and projections.
 */
public abstract class Expression
      extends LogicObject {

   private static final long serialVersionUID = -2153209874375043318L;

   public static final Expression[] EMPTY_ARRAY = new Expression[] {};

}
