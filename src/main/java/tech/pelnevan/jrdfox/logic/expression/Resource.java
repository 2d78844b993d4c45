package tech.pelnevan.jrdfox.logic.expression;

/**
 * A resource: an IRI, a blank node or a literal.
 */
public abstract class Resource
      extends Term {

   private static final long serialVersionUID = -3120538237305567312L;

   public static final Resource[] EMPTY_ARRAY = new Resource[] {};

}
