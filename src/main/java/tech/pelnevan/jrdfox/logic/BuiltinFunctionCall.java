package tech.pelnevan.jrdfox.logic;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * A function call to a builtin function.  Instances of this class are constructed
 * using the <code>create</code> methods of this class.  Multiple
 * <code>BuiltinFunctionCall</code> objects with the same function name and arguments
 * are identical, so objects of this class should be compared using <code>==</code>.
 * If you serialize an object and then read it back, then you will get the same,
 * <code>==</code>-identical object.
 */
public class BuiltinFunctionCall extends BuiltinExpression {

    private static final long serialVersionUID = -7278473273656115406L;

    protected final String m_functionName;
    protected final ImmutableArrayList<BuiltinExpression> m_arguments;

    protected BuiltinFunctionCall(
            String functionName,
            List<BuiltinExpression> arguments) {
        m_functionName = functionName;
        // The argument list is copied into an array, so later changes to the caller's list do not
        // affect this call.
        m_arguments = new ImmutableArrayList<>(arguments.toArray(NO_BUILTIN_EXPRESSIONS));
    }

    /**
     * @return the name of the function called in this function call.
     */
    public String getFunctionName() {
        return m_functionName;
    }

    /**
     * @return an immutable array list of the arguments of this function call.
     */
    public List<BuiltinExpression> getArguments() {
        return m_arguments;
    }

    /**
     * @return the number of arguments of this function call.
     */
    public int getNumberOfArguments() {
        return m_arguments.m_elements.length;
    }

    /**
     * Return the argument with a given index.  Arguments are indexed starting from <code>0</code>.
     *
     * @param index an index of an argument.
     * @return the argument with index <code>index</code>.
     */
    public BuiltinExpression getArgument(
            int index) {
        return m_arguments.m_elements[index];
    }

    @Override
    public <E> E accept(
            LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(
            Prefixes prefixes,
            Consumer<String> consumer,
            LogicFormat logicFormat) {
        // Names without an operator entry are printed as ordinary calls; operators are printed in
        // infix or prefix form.
        OperatorInfo operatorInfo = s_operatorInfos.get(m_functionName);
        if (operatorInfo == null) {
            // Names that are not plain identifiers go through the prefixes, which may shorten
            // them.
            if (encodeAsURI(m_functionName))
                prefixes.encodeIRI(m_functionName, consumer);
            else
                consumer.accept(m_functionName);
            consumer.accept("(");
            for (int index = 0; index < m_arguments.m_elements.length; ++index) {
                if (index != 0)
                    consumer.accept(", ");
                m_arguments.m_elements[index].toString(prefixes, consumer, logicFormat);
            }
            consumer.accept(")");
        }
        else if (m_arguments.m_elements.length == 1) {
            consumer.accept(operatorInfo.m_text);
            // Operands whose precedence is not higher are bracketed; for example !(a && b) keeps
            // its brackets because 200 <= 600.
            if (getPrecedence(m_arguments.m_elements[0]) <= operatorInfo.m_precedence) {
                consumer.accept("(");
                m_arguments.m_elements[0].toString(prefixes, consumer, logicFormat);
                consumer.accept(")");
            }
            else
            m_arguments.m_elements[0].toString(prefixes, consumer, logicFormat);
        }
        else {
            for (int index = 0; index < m_arguments.m_elements.length; ++index) {
                if (index != 0) {
                    consumer.accept(" ");
                    consumer.accept(operatorInfo.m_text);
                    consumer.accept(" ");
                }
                // Equal precedence is bracketed as well, so a - (b - c) keeps its grouping, and so
                // does a nested a + (b + c).
                if (getPrecedence(m_arguments.m_elements[index]) <= operatorInfo.m_precedence) {
                    consumer.accept("(");
                    m_arguments.m_elements[index].toString(prefixes, consumer, logicFormat);
                    consumer.accept(")");
                }
                else
                    m_arguments.m_elements[index].toString(prefixes, consumer, logicFormat);
            }
        }
    }

    protected Object readResolve() {
        // Replaces the deserialized copy with the interned call, keeping == comparison valid.
        return s_interningManager.intern(m_functionName, m_arguments);
    }

    /**
     * If an object is already in the {@link InterningManager2}, return the same, <code>==</code>-identical object;
     * otherwise, create a new object, add it to the {@link InterningManager2}, and return that object.
     *
     * @param functionName the name of the function called in this function call.
     * @param arguments the arguments of the function call.
     * @return the interned object.
     * @throws IllegalArgumentException if the function is an operator and the number of arguments is outside its arity.
     */
    public static BuiltinFunctionCall create(
            String functionName,
            List<BuiltinExpression> arguments) {
        // Arity is checked only for operators; other function names accept any number of
        // arguments, including none.
        OperatorInfo operatorInfo = s_operatorInfos.get(functionName);
        if (operatorInfo != null) {
            int numberOfArguments = arguments.size();
            // With at least two arguments required, logicalOr or add with a single argument
            // throws.
            if (numberOfArguments < operatorInfo.m_minArity || numberOfArguments > operatorInfo.m_maxArity)
                throw new IllegalArgumentException("The number of arguments for operator " + operatorInfo.m_text +
                        " must be between " + operatorInfo.m_minArity + " and " + operatorInfo.m_maxArity + '.');
        }
        return s_interningManager.intern(functionName, arguments);
    }

    /**
     * If an object is already in the {@link InterningManager2}, return the same, <code>==</code>-identical object;
     * otherwise, create a new object, add it to the {@link InterningManager2}, and return that object.
     *
     * @param functionName the name of the function called in this function call.
     * @param arguments the arguments of the function call.
     * @return the interned object.
     */
    public static BuiltinFunctionCall create(
            String functionName,
            BuiltinExpression... arguments) {
        // Arrays.asList wraps the array without copying, and the constructor copies it when a new
        // object is made.
        return create(functionName, Arrays.asList(arguments));
    }

    /**
     * Create a call of the function named by the <code>LOGICAL_OR</code> constant.
     *
     * @param arguments the arguments of the disjunction.
     * @return the function call.
     */
    public static BuiltinFunctionCall logicalOr(
            List<BuiltinExpression> arguments) {
        return create(LOGICAL_OR, arguments);
    }

    /**
     * Create a call of the function named by the <code>LOGICAL_OR</code> constant.
     *
     * @param arguments the arguments of the disjunction.
     * @return the function call.
     */
    public static BuiltinFunctionCall logicalOr(
            BuiltinExpression... arguments) {
        return create(LOGICAL_OR, Arrays.asList(arguments));
    }

    /**
     * Create a call of the function named by the <code>LOGICAL_AND</code> constant.
     *
     * @param arguments the arguments of the conjunction.
     * @return the function call.
     */
    public static BuiltinFunctionCall logicalAnd(
            List<BuiltinExpression> arguments) {
        return create(LOGICAL_AND, arguments);
    }

    /**
     * Create a call of the function named by the <code>LOGICAL_AND</code> constant.
     *
     * @param arguments the arguments of the conjunction.
     * @return the function call.
     */
    public static BuiltinFunctionCall logicalAnd(
            BuiltinExpression... arguments) {
        return create(LOGICAL_AND, Arrays.asList(arguments));
    }

    /**
     * Create a call of the function named by the <code>LOGICAL_NOT</code> constant.
     *
     * @param argument the argument of the negation.
     * @return the function call.
     */
    public static BuiltinFunctionCall logicalNot(
            BuiltinExpression argument) {
        return create(LOGICAL_NOT, Collections.singletonList(argument));
    }

    /**
     * Create a call of the function named by the <code>EQUAL</code> constant.
     *
     * @param first the first argument of the equality expression.
     * @param second the second argument of the equality expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall equal(
            BuiltinExpression first,
            BuiltinExpression second) {
        return create(EQUAL, Arrays.asList(first, second));
    }

    /**
     * Create a call of the function named by the <code>NOT_EQUAL</code> constant.
     *
     * @param first the first argument of the inequality expression.
     * @param second the second argument of the inequality expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall notEqual(
            BuiltinExpression first,
            BuiltinExpression second) {
        return create(NOT_EQUAL, Arrays.asList(first, second));
    }

    /**
     * Create a call of the function named by the <code>LESS_THAN</code> constant.
     *
     * @param first the first argument of the less-than expression.
     * @param second the second argument of the less-than expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall lessThan(
            BuiltinExpression first,
            BuiltinExpression second) {
        return create(LESS_THAN, Arrays.asList(first, second));
    }

    /**
     * Create a call of the function named by the <code>LESS_EQUAL_THAN</code> constant.
     *
     * @param first the first argument of the less-than-or-equal expression.
     * @param second the second argument of the less-than-or-equal expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall lessEqualThan(
            BuiltinExpression first,
            BuiltinExpression second) {
        return create(LESS_EQUAL_THAN, Arrays.asList(first, second));
    }

    /**
     * Create a call of the function named by the <code>GREATER_THAN</code> constant.
     *
     * @param first the first argument of the greater-than expression.
     * @param second the second argument of the greater-than expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall greaterThan(
            BuiltinExpression first,
            BuiltinExpression second) {
        return create(GREATER_THAN, Arrays.asList(first, second));
    }

    /**
     * Create a call of the function named by the <code>GREATER_EQUAL_THAN</code> constant.
     *
     * @param first the first argument of the greater-than-or-equal expression.
     * @param second the second argument of the greater-than-or-equal expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall greaterEqualThan(
            BuiltinExpression first,
            BuiltinExpression second) {
        return create(GREATER_EQUAL_THAN, Arrays.asList(first, second));
    }

    /**
     * Create a call of the function named by the <code>ADD</code> constant.
     *
     * @param arguments the arguments of the add expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall add(
            List<BuiltinExpression> arguments) {
        return create(ADD, arguments);
    }

    /**
     * Create a call of the function named by the <code>ADD</code> constant.
     *
     * @param arguments the arguments of the add expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall add(
            BuiltinExpression... arguments) {
        return create(ADD, Arrays.asList(arguments));
    }

    /**
     * Create a call of the function named by the <code>SUBTRACT</code> constant.
     *
     * @param first the first argument of the subtract expression.
     * @param second the second argument of the subtract expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall subtract(
            BuiltinExpression first,
            BuiltinExpression second) {
        return create(SUBTRACT, Arrays.asList(first, second));
    }

    /**
     * Create a call of the function named by the <code>MULTIPLY</code> constant.
     *
     * @param arguments the arguments of the multiply expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall multiply(
            List<BuiltinExpression> arguments) {
        return create(MULTIPLY, arguments);
    }

    /**
     * Create a call of the function named by the <code>MULTIPLY</code> constant.
     *
     * @param arguments the arguments of the multiply expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall multiply(
            BuiltinExpression... arguments) {
        return create(MULTIPLY, Arrays.asList(arguments));
    }

    /**
     * Create a call of the function named by the <code>DIVIDE</code> constant.
     *
     * @param first the first argument of the divide expression.
     * @param second the second argument of the divide expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall divide(
            BuiltinExpression first,
            BuiltinExpression second) {
        return create(DIVIDE, Arrays.asList(first, second));
    }

    /**
     * Create a call of the function named by the <code>NUMERIC_UNARY_PLUS</code> constant.
     *
     * @param argument the argument of the numeric unary expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall numericUnaryPlus(
            BuiltinExpression argument) {
        return create(NUMERIC_UNARY_PLUS, Collections.singletonList(argument));
    }

    /**
     * Create a call of the function named by the <code>NUMERIC_UNARY_MINUS</code> constant.
     *
     * @param argument the argument of the numeric unary expression.
     * @return the function call.
     */
    public static BuiltinFunctionCall numericUnaryMinus(
            BuiltinExpression argument) {
        return create(NUMERIC_UNARY_MINUS, Collections.singletonList(argument));
    }

    /**
     * Internal builtin function for the <code>OR</code> expression of the form <code>d<sub>1</sub> ∨ … ∨ d<sub>n</sub></code>.
     */
    public static final String LOGICAL_OR = "internal$logical-or";

    /**
     * Internal builtin function for the <code>AND</code> expression of the form <code>p<sub>1</sub> ∧ … ∧ p<sub>n</sub></code>.
     */
    public static final String LOGICAL_AND = "internal$logical-and";

    /**
     * Internal builtin function for the <code>NOT</code> expression of the form <code>!p</code>.
     */
    public static final String LOGICAL_NOT = "internal$logical-not";

    /**
     * Internal builtin function for the <code>EQUAL</code> expression of the form <code>p<sub>1</sub> = p<sub>2</sub></code>.
     */
    public static final String EQUAL = "internal$equal";

    /**
     * Internal builtin function for the <code>NOT_EQUAL</code> expression of the form <code>p<sub>1</sub> ≠ p<sub>2</sub></code>.
     */
    public static final String NOT_EQUAL = "internal$not-equal";

    /**
     * Internal builtin function for the <code>LESS_THAN</code> expression of the form <code>p<sub>1</sub> &lt; p<sub>2</sub></code>.
     */
    public static final String LESS_THAN = "internal$less-than";

    /**
     * Internal builtin function for the <code>LESS_EQUAL_THAN</code> expression of the form <code>p<sub>1</sub> &le; p<sub>2</sub></code>.
     */
    public static final String LESS_EQUAL_THAN = "internal$less-equal-than";

    /**
     * Internal builtin function for the <code>GREATER_THAN</code> expression of the form <code>p<sub>1</sub> &gt; p<sub>2</sub></code>.
     */
    public static final String GREATER_THAN = "internal$greater-than";

    /**
     * Internal builtin function for the <code>GREATER_EQUAL_THAN</code> expression of the form <code>p<sub>1</sub> &ge; p<sub>2</sub></code>.
     */
    public static final String GREATER_EQUAL_THAN = "internal$greater-equal-than";

    /**
     * Internal builtin function for the <code>ADD</code> expression of the form <code>p<sub>1</sub> + … + p<sub>n</sub></code>.
     */
    public static final String ADD = "internal$add";

    /**
     * Internal builtin function for the <code>SUBTRACT</code> expression of the form <code>p<sub>1</sub> - p<sub>2</sub></code>.
     */
    public static final String SUBTRACT = "internal$subtract";

    /**
     * Internal builtin function for the <code>MULTIPLY</code> expression of the form <code>p<sub>1</sub> * … * p<sub>n</sub></code>.
     */
    public static final String MULTIPLY = "internal$multiply";

    /**
     * Internal builtin function for the <code>DIVIDE</code> expression of the form <code>p<sub>1</sub> / p<sub>2</sub></code>.
     */
    public static final String DIVIDE = "internal$divide";

    /**
     * Internal builtin function for the <code>NUMERIC_UNARY_PLUS</code> expression of the form <code>+p</code>.
     */
    public static final String NUMERIC_UNARY_PLUS = "internal$numeric-unary-plus";

    /**
     * Internal builtin function for the <code>NUMERIC_UNARY_MINUS</code> expression of the form <code>-p</code>.
     */
    public static final String NUMERIC_UNARY_MINUS = "internal$numeric-unary-minus";

    /**
     * Operator symbol, allowed arity range, and precedence; a higher number binds tighter.
     */
    protected static class OperatorInfo {

        public final String m_text;
        public final int m_minArity;
        public final int m_maxArity;
        public final int m_precedence;

        public OperatorInfo(String text, int minArity, int maxArity, int precedence) {
            m_text = text;
            m_minArity = minArity;
            m_maxArity = maxArity;
            m_precedence = precedence;
        }

    }

    /**
     * The table is filled once during class initialization and is not changed afterwards.
     */
    protected static final Map<String,OperatorInfo> s_operatorInfos = new LinkedHashMap<>();

    static {
        // Precedence from lowest to highest: || 100, && 200, comparisons 300, + and - 400, * and /
        // 500, unary 600.
        s_operatorInfos.put(LOGICAL_OR, new OperatorInfo("||", 2, Integer.MAX_VALUE, 100));
        s_operatorInfos.put(LOGICAL_AND, new OperatorInfo("&&", 2, Integer.MAX_VALUE, 200));
        s_operatorInfos.put(LOGICAL_NOT, new OperatorInfo("!", 1, 1, 600));
        s_operatorInfos.put(EQUAL, new OperatorInfo("=", 2, 2, 300));
        s_operatorInfos.put(NOT_EQUAL, new OperatorInfo("!=", 2, 2, 300));
        s_operatorInfos.put(LESS_THAN, new OperatorInfo("<", 2, 2, 300));
        s_operatorInfos.put(LESS_EQUAL_THAN, new OperatorInfo("<=", 2, 2, 300));
        s_operatorInfos.put(GREATER_THAN, new OperatorInfo(">", 2, 2, 300));
        s_operatorInfos.put(GREATER_EQUAL_THAN, new OperatorInfo(">=", 2, 2, 300));
        s_operatorInfos.put(ADD, new OperatorInfo("+", 2, Integer.MAX_VALUE, 400));
        s_operatorInfos.put(SUBTRACT, new OperatorInfo("-", 2, 2, 400));
        s_operatorInfos.put(MULTIPLY, new OperatorInfo("*", 2, Integer.MAX_VALUE, 500));
        s_operatorInfos.put(DIVIDE, new OperatorInfo("/", 2, 2, 500));
        // Unary plus and minus share symbols with binary + and -; they are told apart by argument
        // count when printed.
        s_operatorInfos.put(NUMERIC_UNARY_PLUS, new OperatorInfo("+", 1, 1, 600));
        s_operatorInfos.put(NUMERIC_UNARY_MINUS, new OperatorInfo("-", 1, 1, 600));
    }

    // Names with characters other than letters, digits and '_' are printed as IRIs.
    protected static boolean encodeAsURI(String functionName) {
        for (int index = 0; index < functionName.length(); ++index) {
            char c = functionName.charAt(index);
            if (!Character.isAlphabetic(c) && !Character.isDigit(c) && c != '_')
                return true;
        }
        return false;
    }

    /**
     * Anything that is not an operator call counts as 1000, above every operator, so it is never
     * bracketed.
     */
    protected static int getPrecedence(BuiltinExpression expression) {
        if (expression instanceof BuiltinFunctionCall) {
            String functionName = ((BuiltinFunctionCall) expression).getFunctionName();
            OperatorInfo operatorInfo = s_operatorInfos.get(functionName);
            if (operatorInfo == null)
                return 1000;
            else
                return operatorInfo.m_precedence;
        }
        else
            return 1000;
    }

    protected static final InterningManager2<BuiltinFunctionCall,String,List<BuiltinExpression>> s_interningManager = new InterningManager2<BuiltinFunctionCall,String,List<BuiltinExpression>>() {

        @Override
        protected boolean equal(
                BuiltinFunctionCall value,
                String functionName,
                List<BuiltinExpression> arguments) {
            // The argument count is compared first so the element comparison runs only on lists of
            // the same length.
            return 
                value.m_functionName.equals(functionName) &&
                value.m_arguments.m_elements.length == arguments.size() &&
                equals(value.m_arguments.m_elements, arguments);
        }

        @Override
        protected int getHashCode(
                String functionName,
                List<BuiltinExpression> arguments) {
            // The hash covers both the name and the arguments, so it must agree with equal above.
            return hashCode(functionName.hashCode(), arguments);
        }

        @Override
        protected BuiltinFunctionCall newObject(
                String functionName,
                List<BuiltinExpression> arguments) {
            return new BuiltinFunctionCall(functionName, arguments);
        }

    };

}
