/*
 * Represents calls of functions, aggregates and operators as interned, immutable expression nodes,
 * and prints them back as query text. Every instance comes from create, which passes the name,
 * distinct flag, scalar values and arguments to the interning manager; its hooks below hash these
 * four values, decide when a stored call is reused and build a new one otherwise. readResolve
 * sends deserialised calls through the same path. Printing looks the name up in the shared
 * operator table, which decides both whether a call prints as an operator and how tightly it binds
 * when nested inside another operator.
 */
package tech.pelnevan.jrdfox.logic.expression;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.ImmutablePair;
import tech.pelnevan.jrdfox.util.InterningManager4;

/**
 * Interned call of a built-in function, an aggregate or an operator. Operators are named
 * <code>internal:equal</code>, <code>internal:add</code> and so on, as the parsers name them, and
 * are printed back as operators; other functions are printed as <code>name(arguments)</code>, with
 * an optional DISTINCT and scalar values such as <code>; separator=", "</code>.
 */
public class FunctionCall
      extends Expression {

   private static final long serialVersionUID = -1304725372066419186L;

   /**
    * A named scalar value of an aggregate, such as the separator of GROUP_CONCAT.
    */
   public static class ScalarValue
         extends ImmutablePair<String, String> {

      private static final long serialVersionUID = 7408627437807811543L;

      public static final ScalarValue[] EMPTY_ARRAY = new ScalarValue[] {};

      public ScalarValue(String name, String value) {
         super(name, value);
      }

   }

   public static final String LOGICAL_OR = "internal:logical-or";
   public static final String LOGICAL_AND = "internal:logical-and";

   /**
    * Operator text, whether it is written before its only argument, and precedence; a higher
    * precedence binds tighter.
    */
   protected static class OperatorInfo {

      public final String m_text;
      public final boolean m_prefix;
      public final int m_precedence;

      public OperatorInfo(String text, boolean prefix, int precedence) {
         m_text = text;
         m_prefix = prefix;
         m_precedence = precedence;
      }

   }

   /**
    * Filled once by the static block below and only read afterwards. Names are matched exactly, so
    * a name absent from this map is printed in function form by toString and reported as such by
    * isPrintedAsFunction.
    */
   protected static final Map<String, OperatorInfo> s_operatorInfos = new HashMap<>();

   static {
      // Precedences rise in steps of one hundred: disjunction lowest, then conjunction, then
      // comparisons and IN, then additive, then multiplicative, with the unary operators highest.
      // Operators on the same level, such as + and -, bracket each other when nested.
      s_operatorInfos.put(LOGICAL_OR, new OperatorInfo("||", false, 100));
      s_operatorInfos.put(LOGICAL_AND, new OperatorInfo("&&", false, 200));
      s_operatorInfos.put("internal:equal", new OperatorInfo("=", false, 300));
      s_operatorInfos.put("internal:not-equal", new OperatorInfo("!=", false, 300));
      s_operatorInfos.put("internal:less-than", new OperatorInfo("<", false, 300));
      s_operatorInfos.put("internal:less-equal-than", new OperatorInfo("<=", false, 300));
      s_operatorInfos.put("internal:greater-than", new OperatorInfo(">", false, 300));
      s_operatorInfos.put("internal:greater-equal-than", new OperatorInfo(">=", false, 300));
      s_operatorInfos.put("internal:in", new OperatorInfo("IN", false, 300));
      s_operatorInfos.put("internal:not-in", new OperatorInfo("NOT IN", false, 300));
      s_operatorInfos.put("internal:add", new OperatorInfo("+", false, 400));
      s_operatorInfos.put("internal:subtract", new OperatorInfo("-", false, 400));
      s_operatorInfos.put("internal:multiply", new OperatorInfo("*", false, 500));
      s_operatorInfos.put("internal:divide", new OperatorInfo("/", false, 500));
      s_operatorInfos.put("internal:logical-not", new OperatorInfo("!", true, 600));
      s_operatorInfos.put("internal:numeric-unary-plus", new OperatorInfo("+", true, 600));
      s_operatorInfos.put("internal:numeric-unary-minus", new OperatorInfo("-", true, 600));
   }

   protected final String m_functionName;
   protected final boolean m_distinct;
   protected final ImmutableArrayList<ScalarValue> m_scalarValues;
   protected final ImmutableArrayList<Expression> m_arguments;

   protected FunctionCall(String functionName, boolean distinct, List<ScalarValue> scalarValues, List<Expression> arguments) {
      m_functionName = functionName;
      m_distinct = distinct;
      m_scalarValues = ImmutableArrayList.create(scalarValues, ScalarValue.EMPTY_ARRAY);
      m_arguments = ImmutableArrayList.create(arguments, Expression.EMPTY_ARRAY);
   }

   public String getFunctionName() {
      return m_functionName;
   }

   public List<Expression> getArguments() {
      return m_arguments;
   }

   /**
    * @return <code>true</code> if this call is printed as <code>name(arguments)</code> rather than
    *         as an operator.
    */
   public boolean isPrintedAsFunction() {
      // Uses the same lookup as the first branch of toString, so the two cannot disagree.
      return s_operatorInfos.get(m_functionName) == null;
   }

   @Override
   public <E> E accept(LogicVisitor<E> visitor) {
      return visitor.visit(this);
   }

   @Override
   public void toString(Prefixes prefixes, Consumer<String> builder) {
      // Four printing forms follow: function form when the name is not an operator, prefix form
      // for unary operators, list form for IN and NOT IN, and infix form for the rest.
      OperatorInfo operatorInfo = s_operatorInfos.get(m_functionName);
      Expression[] arguments = m_arguments.m_elements;
      if (operatorInfo == null) {
         // Names taken from IRIs hold a colon; built-in names are printed as they were written.
         if (m_functionName.indexOf(':') >= 0)
            prefixes.encodeIRI(m_functionName, builder);
         else
            builder.accept(m_functionName);
         builder.accept("(");
         if (m_distinct)
            builder.accept("DISTINCT ");
         for (int index = 0; index < arguments.length; ++index) {
            if (index != 0)
               builder.accept(", ");
            arguments[index].toString(prefixes, builder);
         }
         for (ScalarValue scalarValue : m_scalarValues.m_elements) {
            builder.accept("; ");
            builder.accept(scalarValue.m_first);
            builder.accept("=");
            ResourceValue.appendString(builder, scalarValue.m_second, scalarValue.m_second.length());
         }
         builder.accept(")");
      }
      else if (operatorInfo.m_prefix) {
         // Only the first argument is printed, so a prefix operator needs at least one. For
         // example, logical-not over logical-and of a and b prints as !(a && b), because 200 is
         // not above 600.
         builder.accept(operatorInfo.m_text);
         printOperand(prefixes, builder, arguments[0], operatorInfo.m_precedence);
      }
      else if (operatorInfo.m_text.endsWith("IN")) {
         // The first argument is tested against the list of the others.
         printOperand(prefixes, builder, arguments[0], operatorInfo.m_precedence);
         builder.accept(" ");
         builder.accept(operatorInfo.m_text);
         builder.accept(" (");
         // The list members are printed with toString directly rather than printOperand, because
         // the surrounding brackets and commas already separate them.
         for (int index = 1; index < arguments.length; ++index) {
            if (index != 1)
               builder.accept(", ");
            arguments[index].toString(prefixes, builder);
         }
         builder.accept(")");
      }
      else
         for (int index = 0; index < arguments.length; ++index) {
            // The operator text goes between neighbours, never before the first, so a single
            // argument prints alone and an empty list prints nothing. Every operand goes through
            // printOperand, so subtract over a and add(b, c) prints as a - (b + c), and nesting
            // the same operator also brackets: and(and(x, y), z) prints as (x && y) && z.
            if (index != 0) {
               builder.accept(" ");
               builder.accept(operatorInfo.m_text);
               builder.accept(" ");
            }
            printOperand(prefixes, builder, arguments[index], operatorInfo.m_precedence);
         }
   }

   /**
    * Prints an operand, in brackets when its operator does not bind tighter than the given
    * precedence.
    */
   protected static void printOperand(Prefixes prefixes, Consumer<String> builder, Expression operand, int precedence) {
      OperatorInfo operatorInfo = operand instanceof FunctionCall ? s_operatorInfos.get(((FunctionCall) operand).m_functionName) : null;
      // Equal precedence brackets too, because the test is less-or-equal. Operands that are not
      // calls, or are calls in function form, get a null operatorInfo and are never bracketed.
      // Inside multiply (500), add(a, b) at 400 prints as (a + b); inside add, multiply(a, b) at
      // 500 prints bare as a * b.
      if (operatorInfo != null && operatorInfo.m_precedence <= precedence) {
         builder.accept("(");
         operand.toString(prefixes, builder);
         builder.accept(")");
      }
      else
         operand.toString(prefixes, builder);
   }

   public static FunctionCall create(String functionName, List<Expression> arguments) {
      return create(functionName, false, Collections.emptyList(), arguments);
   }

   public static FunctionCall create(String functionName, boolean distinct, List<ScalarValue> scalarValues, List<Expression> arguments) {
      // The interning hooks defined below decide whether a stored call with the same four values
      // is returned instead of a new one.
      return s_interningManager.intern(functionName, distinct, scalarValues, arguments);
   }

   public static FunctionCall logicalOr(List<Expression> arguments) {
      // Printed with || as an infix operator, so a list of one argument prints as that argument
      // alone.
      return create(LOGICAL_OR, arguments);
   }

   public static FunctionCall logicalAnd(List<Expression> arguments) {
      return create(LOGICAL_AND, arguments);
   }

   protected static final InterningManager4<FunctionCall, String, Boolean, List<ScalarValue>, List<Expression>> s_interningManager = new InterningManager4<FunctionCall, String, Boolean, List<ScalarValue>, List<Expression>>() {

      @Override
      protected int getHashCode(String functionName, Boolean distinct, List<ScalarValue> scalarValues, List<Expression> arguments) {
         // The distinct flag maps to 1 or 2 rather than to the Boolean's own hash. The name, flag,
         // scalar values and arguments are mixed in that order, and any field compared in equal
         // must also be mixed in here.
         return hashCode(hashCode(hashCode(functionName.hashCode(), distinct ? 1 : 2), scalarValues), arguments);
      }

      @Override
      protected boolean equal(FunctionCall functionCall, String functionName, Boolean distinct, List<ScalarValue> scalarValues, List<Expression> arguments) {
         // Scalar values are compared with list equals and arguments with flatEquals. This test
         // must agree with getHashCode, so that calls it treats as equal fall into the same
         // bucket.
         return functionCall.m_functionName.equals(functionName) && functionCall.m_distinct == distinct && functionCall.m_scalarValues.equals(scalarValues) && flatEquals(functionCall.m_arguments, arguments);
      }

      @Override
      protected FunctionCall newObject(String functionName, Boolean distinct, List<ScalarValue> scalarValues, List<Expression> arguments) {
         return new FunctionCall(functionName, distinct, scalarValues, arguments);
      }

   };

   protected Object readResolve() {
      // Re-interning replaces the deserialised object with the shared instance for the same
      // contents.
      return create(m_functionName, m_distinct, m_scalarValues, m_arguments);
   }

}
