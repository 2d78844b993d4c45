/*
 * Literal values are interned: create hashes the lexical form and the datatype's ordinal onto a
 * per-class seed, then asks the shared InterningManager for an instance, which uses
 * interningEquals to match an existing Literal or s_creator to build one. readResolve sends
 * deserialized copies back through create. Printing delegates to ResourceValue with the stored
 * form and datatype.
 */
package tech.pelnevan.jrdfox.logic.expression;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager;

/**
 * Interned literal given by its lexical form and datatype; a language-tagged string is an
 * RDF_PLAIN_LITERAL whose lexical form ends with @ and the tag.
 */
public class Literal
      extends Resource {

   private static final long serialVersionUID = -6541271931567462710L;
   protected final String m_lexicalForm;
   protected final Datatype m_datatype;

   /**
    * Computed once so that create does not recompute the class part of every hash.
    */
   protected static final int s_classHashCodeTimes31 = 31 * Literal.class.hashCode();
   protected static final InterningManager.Creator s_creator = new InterningManager.Creator() {

      // The interning manager passes arguments untyped, so they are cast back in the order create
      // supplies them.
      @Override
      public InterningManager.InternedObject create(Object lexicalForm, Object datatype) {
         return new Literal((String) lexicalForm, (Datatype) datatype);
      }

   };

   /**
    * The undefined value, printed as UNDEF; it stands for a missing value in VALUES.
    */
   public static final Literal UNDEF = create("", Datatype.INVALID_DATATYPE);

   protected Literal(String lexicalForm, Datatype datatype) {
      m_lexicalForm = lexicalForm;
      m_datatype = datatype;
   }

   public String getLexicalForm() {
      return m_lexicalForm;
   }

   public Datatype getDatatype() {
      return m_datatype;
   }

   @Override
   public <E> E accept(LogicVisitor<E> visitor) {
      return visitor.visit(this);
   }

   @Override
   public void toString(Prefixes prefixes, Consumer<String> builder) {
      ResourceValue.toString(prefixes, builder, m_lexicalForm, m_datatype);
   }

   public static Literal create(String lexicalForm, Datatype datatype) {
      return InterningManager.s_instance.intern(hashCode(s_classHashCodeTimes31, lexicalForm.hashCode(), datatype.ordinal()), Literal.class, s_creator, lexicalForm, datatype);
   }

   @Override
   protected boolean interningEquals(Class<?> objectClass, Object lexicalForm, Object datatype) {
      // The exact class test keeps subclass instances from matching, and the datatype is compared
      // by identity.
      return objectClass == Literal.class && m_lexicalForm.equals(lexicalForm) && m_datatype == datatype;
   }

   /**
    * Returns the interned instance in place of the deserialized copy.
    */
   protected Object readResolve() {
      return create(m_lexicalForm, m_datatype);
   }

}
