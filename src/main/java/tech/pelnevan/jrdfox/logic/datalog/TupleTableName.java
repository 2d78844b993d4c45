/*
 * Represents a tuple table name as an interned logic object and prints it in Datalog text form,
 * quoting it when needed. Instances come only from create, which hands the name, a hash built from
 * it, and s_creator to the interning manager. interningEquals lets the manager match an existing
 * instance by class and name, and readResolve sends deserialized copies back through create.
 * Printing goes through printTupleTableName, which asks shouldQuoteTupleTableName whether the bare
 * name can be written as is.
 */
package tech.pelnevan.jrdfox.logic.datalog;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.formats.internal.TurtleSyntax;
import tech.pelnevan.jrdfox.logic.LogicObject;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager;

public class TupleTableName
      extends LogicObject {

   private static final long serialVersionUID = 4663759472676779435L;
   protected final String m_name;

   protected static final int s_classHashCodeTimes31 = 31 * TupleTableName.class.hashCode();
   protected static InterningManager.Creator s_creator = new InterningManager.Creator() {

      @Override
      public InterningManager.InternedObject create(Object name) {
         return new TupleTableName((String) name);
      }

   };

   public static final TupleTableName[] EMPTY_ARRAY = new TupleTableName[] {};

   /**
    * Returns true when the name can't be printed bare, and false only for a non-empty name that
    * passes every check below.
    */
   protected static boolean shouldQuoteTupleTableName(String name) {
      int length = name.length();
      if (length == 0)
         return true;
      else {
         // The keyword test ignores case, so "Filter" is quoted too. A trailing dot, as in "t.",
         // forces quoting even if every character passes the checks below.
         if (name.equalsIgnoreCase("aggregate") || name.equalsIgnoreCase("bind") || name.equalsIgnoreCase("filter") || name.equalsIgnoreCase("not") || name.endsWith("."))
            return true;
         int codePoint = name.codePointAt(0);
         if (TurtleSyntax.is_PN_CHARS_BASE(codePoint)) {
            // The index advances by Character.charCount so that a supplementary character stored
            // as a surrogate pair is tested as one code point.
            int index = Character.charCount(codePoint);
            while (index < length) {
               codePoint = name.codePointAt(index);
               if (!TurtleSyntax.is_PN_CHARS_DOT(codePoint))
                  return true;
               index += Character.charCount(codePoint);
            }
            return false;
         }
         else
            return true;
      }
   }

   protected static void printTupleTableName(Consumer<String> builder, String name) {
      // Quoted names are written by ResourceValue.appendString over the name's full length, and
      // bare names are passed through unchanged.
      if (shouldQuoteTupleTableName(name))
         ResourceValue.appendString(builder, name, name.length());
      else
         builder.accept(name);
   }

   /**
    * Static fields initialize in text order, so these constants must stay below
    * s_classHashCodeTimes31 and s_creator, which create reads; placed above them, create would see
    * those fields unset.
    */
   public static final TupleTableName DEFAULT_TRIPLES = create("DefaultTriples");
   public static final TupleTableName QUADS = create("Quads");
   public static final TupleTableName DEPENDENCY_GRAPH = create("DependencyGraph");
   public static final TupleTableName DEPENDENCY_GRAPH_D = create("DependencyGraph_D");
   public static final TupleTableName DEPENDENCY_GRAPH_N = create("DependencyGraph_N");

   public static final TupleTableName SKOLEM = create("SKOLEM");
   public static final TupleTableName SHACL = create("SHACL");
   public static final TupleTableName SHACL_DD = create("SHACL_DD");
   public static final TupleTableName SHACL_ND = create("SHACL_ND");
   public static final TupleTableName SHACL_DN = create("SHACL_DN");
   public static final TupleTableName SHACL_NN = create("SHACL_NN");

   /**
    * Protected so that outside code goes through create and gets the interned instance.
    */
   protected TupleTableName(String name) {
      m_name = name;
   }

   public String getName() {
      return m_name;
   }

   @Override
   public <E> E accept(LogicVisitor<E> visitor) {
      return visitor.visit(this);
   }

   @Override
   public void toString(Prefixes prefixes, Consumer<String> builder) {
      printTupleTableName(builder, m_name);
   }

   public static TupleTableName create(String name) {
      return InterningManager.s_instance.intern(hashCode(s_classHashCodeTimes31, name), TupleTableName.class, s_creator, name);
   }

   @Override
   protected boolean interningEquals(Class<?> objectClass, Object name) {
      // Matches only the exact TupleTableName class, not a subclass, with an equal name.
      return objectClass == TupleTableName.class && m_name.equals(name);
   }

   protected Object readResolve() {
      return create(m_name);
   }

}
