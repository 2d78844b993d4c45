package tech.pelnevan.jrdfox.logic.expression;

/**
 * A term: a variable or a resource.
 */
public abstract class Term
      extends Expression {

   private static final long serialVersionUID = 6251570296343525937L;

   public static final Term[] EMPTY_ARRAY = new Term[] {};

}
