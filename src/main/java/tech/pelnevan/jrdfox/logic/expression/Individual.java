package tech.pelnevan.jrdfox.logic.expression;

/**
 * A resource that names an individual: an IRI or a blank node.
 */
public abstract class Individual
      extends Resource {

   private static final long serialVersionUID = 5043994003557312790L;

}
