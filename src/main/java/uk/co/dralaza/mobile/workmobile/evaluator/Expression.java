/*
 * Turns a space-separated postfix formula into a compiled program and runs it on a value stack
 * against a form. parse hands the text to compile, which splits it into tokens and has decode turn
 * each one into a negative opcode or a DataType literal. compile then stores the opcodes and the
 * literal indexes in one int array, with the literals in an array beside it. doEvaluateWith walks
 * that array once per call, popping operands and pushing results, and reads values from the form's
 * evaluation lookup, from subform columns and from the property lookup. It stops as soon as an
 * Error is on top of the stack. evaluateWith and evaluateTimeWith are the entry points, and the
 * two getReferenced methods scan the same array for literal names fed to GET, DGET and PGET.
 */
package uk.co.dralaza.mobile.workmobile.evaluator;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

import ixrifen.math.WMBigDecimal;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.ClassicSubformModel;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.InlineSubformModel;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Holds only the compiled program, the instructions and data arrays that compile sets once, so one
 * parsed expression can be evaluated many times; every evaluation builds its own DataStack.
 */
public final class Expression
{

    // Constants for the supported instruction set:
    private static final int AND = -1;
    private static final int OR = -2;
    private static final int NOT = -3;
    private static final int EQ = -4;
    private static final int NEQ = -5;
    private static final int LT = -6;
    private static final int GT = -7;
    private static final int LEQ = -8;
    private static final int GEQ = -9;
    /**
     * GET takes the name from whatever value is on top of the stack, but
     * getReferencedComponentNames finds the name only when it is a Text literal placed directly
     * before GET.
     */
    private static final int GET = -10;
    private static final int ADD = -11;
    private static final int SUB = -12;
    private static final int NEG = -13;
    private static final int MUL = -14;
    private static final int DIV = -15;
    private static final int MOD = -16;
    private static final int POW = -17;
    private static final int SGN = -18;
    private static final int TRUNC = -19;
    private static final int DUP = -20;
    private static final int DUP2 = -21;
    private static final int SWAP = -22;
    private static final int SWAP2 = -23;
    private static final int CONCAT = -24;
    private static final int LEN = -25;
    private static final int TRIM = -26;
    private static final int REPT = -27;
    private static final int VALUE = -28;
    private static final int TYPE = -29;
    private static final int IF = -30;
    private static final int TODAY = -31;
    private static final int NOW = -32;
    private static final int DATEPART = -33;
    private static final int DATE = -34;
    private static final int TIME = -35;
    private static final int ANDB = -36;
    private static final int ORB = -37;
    private static final int EXP = -38;
    private static final int LN = -39;
    private static final int T = -40;
    private static final int UPP = -41;
    private static final int LOW = -42;
    private static final int SUBS = -43;
    private static final int FIND = -44;
    /**
     * DGET is the only instruction that pushes a variable number of values: a column's entries and
     * then their count. DCOUNT, DAVERAGE, DMIN, DMAX and DSUM pop that count first to know how
     * many values to consume.
     */
    private static final int DGET = -45;
    private static final int DCOUNT = -46;
    private static final int DAVERAGE = -47;
    private static final int DMIN = -48;
    private static final int DMAX = -49;
    private static final int DSUM = -50;
    private static final int PGET = -51;
    private static final int ITEM = -52;
    private static final int EXISTS = -53;
    private static final int LOAD = -54;
    private static final int MID = -55;
    /**
     * decode derives each code from the name's position in INSTRUCTIONS, so a new instruction
     * needs both a constant of -(index + 1) and its name at the matching position.
     */
    private static final int FIXED = -56;

    // Instruction names; the code of INSTRUCTIONS[i] is -(i + 1):
    private static final String[] INSTRUCTIONS = { "AND", "OR", "NOT", "EQ",
            "NEQ", "LT", "GT", "LEQ", "GEQ", "GET", "ADD", "SUB", "NEG",
            "MUL", "DIV", "MOD", "POW", "SGN", "TRUNC", "DUP", "DUP2",
            "SWAP", "SWAP2", "CONCAT", "LEN", "TRIM", "REPT", "VALUE",
            "TYPE", "IF", "TODAY", "NOW", "DATEPART", "DATE", "TIME",
            "ANDB", "ORB", "EXP", "LN", "T", "UPP", "LOW", "SUBS", "FIND",
            "DGET", "DCOUNT", "DAVERAGE", "DMIN", "DMAX", "DSUM", "PGET",
            "ITEM", "EXISTS", "LOAD", "MID", "FIXED" };

    // Used to decode datetimes:
    private static final int PART_DAY = 0;
    private static final int PART_MONTH = 1;
    private static final int PART_YEAR = 2;
    private static final int PART_HOUR = 3;
    private static final int PART_MINUTE = 4;
    private static final int PART_WEEKDAY = 5;
    /**
     * DATEPART selects a part with these numbers, and datePart throws IllegalArgumentException for
     * anything outside 0 to 6.
     */
    private static final int PART_SECOND = 6;

    // Days per month; first row for non-leap years, second for leap years:
    private static final int[][] DAYS =
    {
        { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 },
        { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 }
    };

    /**
     * These are the states of compile's tokenizer: between tokens, just after an opening quote,
     * just after a closing quote, and inside a token. CHAR_CLOSE_QUOTE matters because a quote
     * arriving in that state is the second half of a doubled quote and keeps the literal open.
     */
    private static final int CHAR_SPACE = 0;
    private static final int CHAR_OPEN_QUOTE = 1;
    private static final int CHAR_CLOSE_QUOTE = 2;
    private static final int CHAR_OTHER = 3;

    /**
     * A token whose first character is in this set is parsed as a double, so "-3" and ".5" are
     * number literals, while subtraction and negation are spelled SUB and NEG. A lone "-" fails in
     * Double.parseDouble, and parse then returns null.
     */
    private static final String NUMERIC = "0123456789-.";

    // Used for exponential expansions:
    private static final int EXP_ITERATIONS = 200;

    // The packed instruction bytecode:
    private int[] instructions;

    // The compiled data associated with the expression:
    private DataType[] data;

    /**
     * Private, so every instance comes from parse, which runs compile before handing the instance
     * out and returns null instead of a half-built one.
     */
    private Expression()
    {
        super();
    }

    /**
     * Decodes one token and appends the result, an Integer opcode or a DataType literal, to
     * bytecodes. The returned count rises by one only for a literal, so that compile can size the
     * data array; for example, "1" turns 0 into 1, and "ADD" leaves the count at 0.
     */
    private static int appendComponent(final String component,
                                       final Vector bytecodes,
                                       final int dataCount)
    {

        int count = dataCount;
        final Object object = decode(component);
        if (object instanceof DataType)
        {
            count++;
        }
        bytecodes.addElement(object);

        return count;

    }

    /**
     * This is a two-pass build. The first pass splits the text into tokens and decodes them into a
     * Vector while counting literals, and the second pass lays them out in the final arrays. Any
     * exception from decode or parsing a number leaves the object incomplete, and parse discards
     * it.
     */
    private void compile(final String expression)
    {

        int dataCount = 0;
        final Vector bytecodes = new Vector();

        // componentOpen marks where the current token starts. inQuotes is true while inside a
        // quoted literal, where spaces do not split tokens.
        int componentOpen = 0;
        int char_inQuotes = CHAR_SPACE;
        boolean inQuotes = false;

        for (int i = 0; i < expression.length(); i++)
        {

            final char c = expression.charAt(i);

            switch (c)
            {

                // A space closes a token only outside quotes and only when one is open, so runs of
                // spaces yield no empty tokens and a token never starts with a space.
                case ' ':
                    if (!inQuotes)
                    {
                        if (char_inQuotes != CHAR_SPACE)
                        {
                            dataCount = appendComponent(
                                    expression.substring(componentOpen, i),
                                    bytecodes,
                                    dataCount);
                        }
                        char_inQuotes = CHAR_SPACE;
                    }
                    break;

                // Trace for "a""b": the first quote opens the literal, the second closes it, and
                // the third arrives in CHAR_CLOSE_QUOTE, so it reopens without moving
                // componentOpen. The last quote closes it again, so the whole text stays one
                // token.
                case '"':
                    if (char_inQuotes == CHAR_CLOSE_QUOTE)
                    {
                        char_inQuotes = CHAR_OTHER;
                        inQuotes = true;
                        break;
                    }

                    inQuotes = !inQuotes;
                    if (inQuotes)
                    {
                        componentOpen = i;
                        char_inQuotes = CHAR_OPEN_QUOTE;
                    }
                    else
                    {
                        char_inQuotes = CHAR_CLOSE_QUOTE;
                    }
                    break;

                // A token starts at the first non-space, non-quote character after a separator;
                // later characters only extend it.
                default:
                    if (char_inQuotes == CHAR_SPACE)
                    {
                        componentOpen = i;
                        char_inQuotes = CHAR_OTHER;
                    }
                    break;

            }

        }

        // The text need not end with a space, so the last open token is flushed here.
        if (char_inQuotes != CHAR_SPACE)
        {
            dataCount = appendComponent(expression.substring(componentOpen),
                                        bytecodes, dataCount);
        }

        // Both arrays take their sizes from the first pass, so the second pass fills every slot
        // exactly once.
        this.instructions = new int[bytecodes.size()];
        this.data = new DataType[dataCount];

        // Example "1 2 ADD": instructions become {0, 1, -11} and data becomes {1, 2}. Non-negative
        // entries are data indexes and negative ones are opcodes, which is how doEvaluateWith
        // tells them apart.
        dataCount = 0;
        int instructionCount = 0;
        for (final Enumeration e = bytecodes.elements(); e.hasMoreElements();
             instructionCount++)
        {

            final Object object = e.nextElement();
            // decode yields either an Integer opcode or a DataType literal, so anything that is
            // not an Integer is stored in data at the next index.
            if ((object == null) || !(object instanceof Integer))
            {
                this.instructions[instructionCount] = dataCount;
                this.data[dataCount++] = (DataType)object;
            }
            else
            {
                this.instructions[instructionCount] = ((Integer)object).intValue();
            }

        }

    }

    /**
     * Reads one calendar part of an instant given in epoch milliseconds, using a calendar in
     * DataTime.TIMEZONE_GMT, so the result does not depend on the device zone. Example: value 0
     * gives day 1, month 1, year 1970, hour 0 and weekday 5, since Calendar numbers Sunday as 1.
     */
    private int datePart(final long value, final int part)
    {

        final Calendar c = Calendar.getInstance(DateTime.TIMEZONE_GMT);
        c.setTime(new java.util.Date(value));

        int field = Calendar.DATE;
        switch (part)
        {

            case PART_DAY:
                field = Calendar.DAY_OF_MONTH;
                break;

            case PART_MONTH:
                // Calendar months run from 0, so the month is returned on the 1 to 12 scale.
                return c.get(Calendar.MONTH) + 1;

            case PART_YEAR:
                field = Calendar.YEAR;
                break;

            case PART_HOUR:
                field = Calendar.HOUR_OF_DAY;
                break;

            case PART_MINUTE:
                field = Calendar.MINUTE;
                break;

            case PART_WEEKDAY:
                field = Calendar.DAY_OF_WEEK;
                break;

            case PART_SECOND:
                field = Calendar.SECOND;
                break;

            // doEvaluateWith does not catch this exception, so evaluateWith turns it into empty
            // Text, while evaluateTimeWith passes it on.
            default:
                throw new IllegalArgumentException("unknown date part: "
                        + part);

        }

        return c.get(field);

    }

    /**
     * Classifies a token by its first character or its whole text, and returns a Text, Number or
     * Logical literal or an Integer opcode. It throws IllegalArgumentException for anything it
     * cannot read, and parse catches that. Tokens from compile are never empty, so charAt(0)
     * always has a character to read.
     */
    private static Object decode(final String component)
    {

        final char c1 = component.charAt(0);

        Object object = null;
        if (c1 == '"')
        {

            // The outer quotes are dropped, and each doubled quote inside is collapsed to one. A
            // single quote followed by another character throws, and one at the very end makes
            // charAt throw; parse catches both.
            String s = component.substring(1, component.length() - 1);
            int i = 0;
            for (;;)
            {
                final int q = s.indexOf('"', i);
                if (q < 0)
                {
                    break;
                }
                i = q + 1;
                final char c = s.charAt(i);
                if (c != '"')
                {
                    throw new IllegalArgumentException(
                                                            "cannot decode \""
                                                                    + s + "\"");
                }
                // The search resumes at i, just past the quote that was kept, so with "a""""b"
                // each pair collapses once, giving a""b.
                s = s.substring(0, q) + s.substring(i, s.length());
            }

            object = new Text(s);

        }
        else if (NUMERIC.indexOf(c1) >= 0)
        {
            // Number, Text and Logical are the DataType kinds that appendComponent counts as
            // literals.
            object = new Number(Double.parseDouble(component));
        }
        else if (component.equals("TRUE"))
        {
            // The shared Logical constants are stored, so every TRUE literal in data is the same
            // object.
            object = Logical.TRUE;
        }
        else if (component.equals("FALSE"))
        {
            object = Logical.FALSE;
        }
        else
        {
            // have to look up functions here
            boolean found = false;
            // This is a linear search over the names, and it needs an exact, case-sensitive match.
            int i = 0;
            while ((i < Expression.INSTRUCTIONS.length) && !found)
            {
                if (component.equals(Expression.INSTRUCTIONS[i]))
                {
                    found = true;
                }
                else
                {
                    i++;
                }
            }
            if (found)
            {
                // The code comes from the name's position, so "ADD" at index 10 gives -11, equal
                // to the ADD constant.
                object = new Integer(-(i + 1));
            }
            else
            {
                throw new IllegalArgumentException("cannot decode \""
                        + component + "\"");
            }
        }

        return object;

    }

    /**
     * Taylor series e^v = 1 + v + v^2/2! + ..., summed up to the term v^199/199!. Example v = 1: 1
     * + 1 + 0.5 + 0.1667 + ... approaches 2.71828. Each term is the previous one times v / i.
     */
    private double exp(final double v)
    {

        final double a = 1 + v;

        double p = v;
        double b = a;
        int i;
        // The number of terms is fixed rather than stopping on convergence. For v = 10 the terms
        // grow until about i = 10 and then shrink, which the 199 terms cover.
        for (i = 2; i < EXP_ITERATIONS; i++)
        {
            p = p * v / i;
            b += p;
        }

        return b;

    }

    /**
     * Inside (-1, 1) the series for ln(1 + u) is used with u = v - 1, first subtracting u^2/2,
     * then alternating, and stopping once a power overflows. Elsewhere v is halved down to at most
     * 2, each halving adding ln 2, then u = (v - 1)/v and ln v = u + u^2/2 + u^3/3 + ... For v = 2,
     * u = 0.5 and the sum approaches 0.6931. A value not above zero throws
     * IllegalArgumentException, which LN turns into Error.NUM. Below 0.5, ln v is -ln(1/v), as the
     * series converges too slowly there.
     */
    private double ln(final double v)
    {

        if (!(v > 0))
        {
            throw new IllegalArgumentException();
        }

        double s = 0;
        if ((v > -1) && (v < 1))
        {
            // 1 / v is above 2 here, so the recursive call takes the halving branch, where the
            // series converges faster.
            if (v < 0.5)
            {
                return -ln(1 / v);
            }
            // u lies in [-0.5, 0) here. Example v = 0.75: u = -0.25, and s = -0.25 - 0.03125 -
            // 0.0052... approaches -0.2877.
            final double u = v - 1;
            s = u;
            boolean alt = false;
            for (int i = 2; i < EXP_ITERATIONS; i++)
            {
                if (Double.isInfinite(pow(u, i)))
                {
                    break;
                }
                final double p = pow(u, i) / i;
                if (alt)
                {
                    s += p;
                }
                else
                {
                    s -= p;
                }

                alt = !alt;
            }
        }
        else
        {
            // Halving brings r into (1, 2], and k counts the halvings. Example v = 10: r goes to
            // 5, 2.5 and 1.25, so k = 3, and ln 1.25 ≈ 0.2231 plus 3 × 0.6931 gives 2.3026. The
            // isInfinite test stops the loop for an infinite v, which halving would never shrink.
            double r = v;
            int k = 0;
            while ((r > 2) && !Double.isInfinite(r))
            {
                r /= 2;
                k++;
            }
            final double u = (r - 1) / r;
            s = u;
            for (int i = 2; i < EXP_ITERATIONS; i++)
            {
                final double p = pow(u, i) / i;
                s += p;
            }
            if (k > 0)
            {
                // ln(2) runs the series again with u = 0.5, and takes the halving branch with k =
                // 0.
                s += k * ln(2);
            }
        }

        return s;

    }

    /**
     * This is the only way to build an Expression. A null or empty string, or any exception while
     * compiling, gives null, with the failure logged under code 900 and the text quoted, so
     * callers must check for null before evaluating.
     */
    public static Expression parse(final String string)
    {

        Expression expression = null;
        if ((string != null) && (string.length() > 0))
        {

            expression = new Expression();
            try
            {
                expression.compile(string);
            }
            catch (final Exception e)
            {
                // The half-built instance is dropped, so a failed compile never reaches
                // evaluation.
                expression = null;
                Application.log(900,
                                TextHelper.formatMessage(Application.getText("APP_ERROR_PARSING_EXPRESSION"),
                                                         string),
                                e);
            }

        }

        return expression;

    }

    private Object pop(final DataStack stack)
    {
        return stack.pop();
    }

    /**
     * The typed pop helpers cast the top value. A value of the wrong kind raises
     * ClassCastException, which doEvaluateWith turns into Error.VALUE on the stack.
     */
    private long popDate(final DataStack stack)
    {
        return ((Number)stack.pop()).getDateValue();
    }

    private boolean popLogical(final DataStack stack)
    {
        return ((Logical)stack.pop()).getValue();
    }

    private Map popMap(final DataStack stack)
    {
        return (Map)stack.pop();
    }

    private double popNumber(final DataStack stack)
    {
        return ((Number)stack.pop()).getValue();
    }

    private String popString(final DataStack stack)
    {
        return ((Text)stack.pop()).getValue();
    }

    /**
     * Whole non-negative exponents use repeated multiplication, so negative bases work for them.
     * Otherwise a negative or NaN base, or a zero base with a negative exponent, throws
     * IllegalArgumentException, which POW turns into Error.NUM. A zero base with a positive
     * exponent gives 0. The rest uses sqrt for 0.5 and exp(w * ln v) for other exponents.
     */
    private double pow(final double v, final double w)
    {

        // A whole, non-negative exponent goes to the integer overload, which is what lets POW
        // accept "-2 3 POW" and give -8. A whole negative exponent falls through to the general
        // path.
        if (w - Math.floor(w) == 0)
        {
            final int wInt = (int)w;
            if (wInt >= 0)
            {
                return pow(v, wInt);
            }
        }

        if (!(v >= 0))
        {
            throw new IllegalArgumentException();
        }

        if ((v == 0) && (w > 0))
        {
            return 0;
        }

        // Example pow(8, 1/3): ln 8 ≈ 2.0794, times 1/3 is 0.6931, and exp of that gives 2. pow(2,
        // -1) gives exp(-0.6931) = 0.5.
        return (w == 0.5) ? Math.sqrt(v) : exp(w * ln(v));

    }

    /**
     * Callers here pass w ≥ 0. Zero gives 1 for any v, including 0 and NaN.
     */
    private double pow(final double v, final int w)
    {

        if (w == 0)
        {
            return 1;
        }

        double u = v;
        int i = 1;
        // The exponent is doubled while the doubled value stays below w, and the rest is added one
        // factor at a time. Example w = 5: v, v^2, v^4, then one multiply gives v^5. For w = 4 the
        // loop stops at v^2, and two multiplies follow.
        while ((i * 2) < w)
        {
            u *= u;
            i *= 2;
        }
        while (i < w)
        {
            u *= v;
            i++;
        }

        return u;

    }

    /**
     * Number.createForDate turns the epoch milliseconds from DATE and TIME into the Number kind
     * that popDate reads back.
     */
    private void pushDate(final DataStack stack, final long value)
    {
        stack.push(Number.createForDate(value));
    }

    private void pushLogical(final DataStack stack, final boolean value)
    {
        stack.push(new Logical(value));
    }

    private void pushNumber(final DataStack stack, final double v)
    {
        stack.push(new Number(v));
    }

    private void pushString(final DataStack stack, final String value)
    {
        stack.push(new Text(value));
    }

    /**
     * Zero, negative zero and NaN come back unchanged, so TRUNC can tell them apart from positive
     * and negative inputs.
     */
    private double sgn(double v)
    {
        if (v > 0)
        {
            v = 1;
        }
        else if (v < 0)
        {
            v = -1;
        }
        return v;
    }

    /**
     * Formats the number to n decimal places as is.
     * Number will be biased towards 0 and will not be rounded.
     */
    public static double trimToNPlaces( double input, int n ) {

        /**
         * What we want:
         * 1. round a double towards 0
         * 2. to a specific number of decimal places
         * 3. using fixed precision, so we keep every dp required
         */
        long round = ( long ) input;
        // The long cast drops the fraction toward zero, so round is the integer part with its
        // sign, and fractional carries the rest.
        double fractional = input - round; // fractional will always be < 1
        if ( fractional < 0 ) fractional = 0 - fractional; // we're using positive ints
        for ( int i = 0; i < n; i++ ) {

            fractional *= 10;

        }
        // The long cast cuts off the digits beyond n, which is why the result is truncated rather
        // than rounded. Example 1.0625 with n = 2: 0.0625 × 100 = 6.25 becomes "6".
        String fractionalString = Long.toString( ( long ) fractional );
        // Leading zeros restore place value: "6" becomes "06", so 1.0625 yields 1.06 and not 1.6;
        // -1.0625 yields -1.06.
        while ( fractionalString.length() < n ) {

            fractionalString = "0" + fractionalString;

        }
        String stringed = round + "." + fractionalString;
        // the integer part carries no sign between -1 and 0
        if ( input < 0 && round == 0 ) stringed = "-" + stringed;
        return Double.parseDouble( stringed );

    }

    /**
     * Runs the program once against form, with the last value left on the stack as the result.
     * Operands are popped right-hand first, so for two-operand instructions the top of stack is
     * the second operand. isTimeMode changes only ADD on iOS and SUB. A null form makes GET answer
     * Error.REF, but DGET, PGET and LOAD dereference form, so their NullPointerException leaves
     * this method.
     */
    public DataType doEvaluateWith(final Form form, final boolean isTimeMode)
    {
        // The lookup is fetched once per evaluation, so every GET in one run reads the same table.
        final Hashtable lookup = form != null
                ? form.getEvaluationLookup() : null;

        final DataStack stack = new DataStack();

        // The loop stops once an Error is on top, so an error skips the remaining instructions and
        // becomes the result. Example "1 0 DIV 5 ADD" returns Error.DIV0 without running ADD.
        for (int ii = 0; (ii < this.instructions.length) &&
                (stack.isEmpty() || !(stack.peek() instanceof Error)); ii++)
        {
            int instruction = instructions[ii];
            try
            {
                Number n;
                String s;
                Map m;
                DataType dt;
                Hashtable h;
                Text t;
                DataType o;
                boolean b;
                double d;
                long l;
                int intVal;
                switch (instruction)
                {
                    // Both operands are always popped and evaluated with the non-short-circuit &
                    // and | operators.
                    case AND:
                        b = this.popLogical(stack);
                        this.pushLogical(stack, b & this.popLogical(stack));
                        break;

                    case OR:
                        b = this.popLogical(stack);
                        this.pushLogical(stack, b | this.popLogical(stack));
                        break;

                    case NOT:
                        b = !this.popLogical(stack);
                        this.pushLogical(stack, b);
                        break;

                    // compareTo is called on the right operand with the left as its argument, so
                    // every test below is mirrored. LT checks for a result above zero; for "1 2
                    // LT" the call is 2 compared with 1.
                    case EQ:
                        this.pushLogical(stack, stack.pop().compareTo(
                                         stack.pop()) == 0);
                        break;

                    case NEQ:
                        this.pushLogical(stack, stack.pop().compareTo(
                                         stack.pop()) != 0);
                        break;

                    case LT:
                        this.pushLogical(stack, stack.pop().compareTo(
                                         stack.pop()) > 0);
                        break;

                    case GT:
                        this.pushLogical(stack, stack.pop().compareTo(
                                         stack.pop()) < 0);
                        break;

                    case LEQ:
                        this.pushLogical(stack, stack.pop().compareTo(
                                         stack.pop()) >= 0);
                        break;

                    case GEQ:
                        this.pushLogical(stack, stack.pop().compareTo(
                                         stack.pop()) <= 0);
                        break;

                    case GET:
                        s = stack.pop().toString();
                        Object value;
                        // An absent name gives Error.REF, which halts the rest of the program
                        // through the loop's Error check.
                        if (lookup != null
                                && lookup.containsKey(s))
                        {
                            value = lookup.get(s);

                            // On iOS a Number whose text shows an exponent from E-4 to E-7, such
                            // as 1.0E-5, is replaced by 0.0 before it is pushed.
                            if (WorkMobile.isCn1IOS
                                    && value instanceof Number
                                    && (value.toString().indexOf("E-4") != -1
                                    || value.toString().indexOf("E-5") != -1
                                    || value.toString().indexOf("E-6") != -1
                                    || value.toString().indexOf("E-7") != -1))
                            {
                                value = new Number(0.0);
                            }

                            stack.push((DataType)value);
                        }
                        else
                        {
                            stack.push(Error.REF);
                        }
                        break;

                    case ADD:
                        // In time mode on iOS the operands are added as plain doubles.
                        if (WorkMobile.isCn1IOS && isTimeMode)
                        {
                            pushNumber(stack, popNumber(stack) + popNumber(stack));
                            break;
                        }
                        // Each operand is turned into its decimal string and summed with
                        // WMBigDecimal before being converted back to a double.
                        pushNumber(stack, new WMBigDecimal(popNumber(stack) + "").add(
                                new WMBigDecimal(popNumber(stack) + "")).doubleValue());
                        break;

                    // SUB computes left minus right: the first value popped is the right operand,
                    // operand1, and the second is the left, operand2.
                    case SUB:

                        // On iOS, text or error operands give Error.VALUE and
                        // the operands are trimmed to four decimal places.
                        double operand1 = 0;
                        double operand2 = 0;
                        if (WorkMobile.isCn1IOS)
                        {

                            // Here the operands are popped as plain objects, so no
                            // ClassCastException occurs. A Logical counts as 0, while Text or
                            // Error yields Error.VALUE below.
                            final Object op1 = this.pop(stack);
                            final Object op2 = this.pop(stack);

                            if (op1 instanceof Number)
                            {
                                operand1 = ((Number) op1).getValue();
                            }
                            if (op2 instanceof Number)
                            {
                                operand2 = ((Number) op2).getValue();
                            }

                            operand1 = trimToNPlaces(operand1, 4);
                            operand2 = trimToNPlaces(operand2, 4);

                            if (op1 instanceof Error || op2 instanceof Error
                              || op1 instanceof Text || op2 instanceof Text)
                            {
                                stack.push(Error.VALUE);
                                break;
                            }


                        } else
                        {

                            operand1 = popNumber(stack);
                            operand2 = popNumber(stack);
                        }


                        // Time mode subtracts clock times to the minute, rounding a time up when
                        // its seconds are 50 or more. A negative hour difference is moved forward
                        // by a day. Example: left 01:10, right 23:50 gives minutes -40 and hours
                        // -22 → 2, so the total is 80 minutes, or 1 h 20 past midnight.
                        if (isTimeMode)
                        {

                            Number num1 = new Number(operand2);
                            DateTime dt1 = new DateTime(num1.getTimeValue());
                            Number num2 = new Number(operand1);
                            DateTime dt2 = new DateTime(num2.getTimeValue());

                            int minutes1 = dt1.getMinutes();
                            int minutes2 = dt2.getMinutes();
                            if (dt1.getSeconds() >= 50)
                            {
                                minutes1++;
                            }
                            if (dt2.getSeconds() >= 50)
                            {
                                minutes2++;
                            }

                            DateTime dtZero = new DateTime(3600000 * 24);
                            int zeroHours = dtZero.getHours();
                            dtZero.getMinutes();

                            int totalMinutes = minutes1 - minutes2;
                            int totalHours = dt1.getHours() - zeroHours
                              - (dt2.getHours() - zeroHours);

                            if (totalHours < 0)
                            {
                                totalHours += 24;
                            }

                            totalMinutes += totalHours * 60;

                            // A negative total, such as 10:30 minus 10:40 giving -10, wraps to
                            // 1430 minutes, so time-mode results always lie in [0, 1440) minutes.
                            if (totalMinutes < 0)
                            {
                                totalMinutes += 24 * 60;
                            }

                            // For the example, 80 minutes become 4,800,000 ms, and the division
                            // below turns that into 0.0555… of a day; on iOS it is trimmed to
                            // 0.055555.
                            operand1 = totalMinutes * 60 * 1000;

                        }
                        else
                        {

                            // The default case.
                            pushNumber(stack,
                                       new WMBigDecimal(operand2 + "").subtract(
                                       new WMBigDecimal( operand1 + "")).doubleValue());

                        }

                        if (isTimeMode)
                        {
                            // Convert the milliseconds to a fraction of a day.

                            operand1 /= (3600d * 24d * 1000d);
                            if (WorkMobile.isCn1IOS)
                            {
                                pushNumber(stack, trimToNPlaces(operand1, 6));
                            }
                            else
                            {
                                pushNumber(stack, operand1);
                            }

                        }

                        break;

                    case NEG:
                        // NEG and MUL work on plain doubles, without the decimal conversion that
                        // ADD and SUB use.
                        pushNumber(stack, -this.popNumber(stack));
                        break;

                    case MUL:
                        this.pushNumber(stack, this.popNumber(stack) *
                                        this.popNumber(stack));
                        break;

                    case DIV:
                        // Division by zero gives an infinity, and 0/0 gives NaN; both become
                        // Error.DIV0, as does a finite quotient that overflows to infinity.
                        d = this.popNumber(stack);
                        d = this.popNumber(stack) / d;
                        if (Double.isInfinite(d)
                                || Double.isNaN(d))
                        {
                            stack.push(Error.DIV0);
                        }
                        else
                        {
                            this.pushNumber(stack, d);
                        }
                        break;

                    case MOD:
                        d = this.popNumber(stack);
                        // Java's % keeps the sign of the dividend, so "-7 3 MOD" gives -1, and a
                        // zero divisor gives NaN and thus Error.DIV0.
                        d = this.popNumber(stack) % d;
                        if (Double.isInfinite(d)
                                || Double.isNaN(d))
                        {
                            stack.push(Error.DIV0);
                        }
                        else
                        {
                            this.pushNumber(stack, d);
                        }
                        break;

                    case POW:
                        // The exponent is on top and the base below, so "2 10 POW" gives 1024.
                        d = this.popNumber(stack);
                        final double d1 = this.popNumber(stack);
                        try
                        {
                            this.pushNumber(stack, this.pow(d1, d));
                        }
                        catch (final IllegalArgumentException e)
                        {
                            stack.push(Error.NUM);
                        }
                        break;

                    case SGN:
                        this.pushNumber(stack, this.sgn(this.popNumber(stack)));
                        break;

                    case TRUNC:
                        // This rounds toward zero: -2.7 gives -2 and 2.7 gives 2. NaN falls to the
                        // last branch, since sgn returns it unchanged, and yields 0.
                        final double operand = this.popNumber(stack);
                        d = this.sgn(operand);
                        if (d < 0)
                        {
                            d = Math.ceil(operand);
                        }
                        else if (d > 0)
                        {
                            d = Math.floor(operand);
                        }
                        else
                        {
                            d = 0;
                        }
                        this.pushNumber(stack, d);
                        break;

                    case DUP:
                        stack.dup();
                        break;

                    case DUP2:
                        stack.dup2();
                        break;

                    case SWAP:
                        stack.swap();
                        break;

                    case SWAP2:
                        stack.swap2();
                        break;

                    case CONCAT:
                        // Both operands must be Text, or the cast yields Error.VALUE. prefix is
                        // called on the right operand with the left one as its argument.
                        stack.push(((Text)stack.pop()).prefix(
                                (Text)stack.pop()));
                        break;

                    case LEN:
                        stack.push(((Text)stack.pop()).len());
                        break;

                    case TRIM:
                        stack.push(((Text)stack.pop()).trim());
                        break;

                    case REPT:
                        // The repeat count on top is cut to an int toward zero, so 2.9 repeats
                        // twice. The text is below it.
                        intVal = (int)this.popNumber(stack);
                        stack.push(((Text)stack.pop()).rept(intVal));
                        break;

                    case VALUE:
                        // Double.parseDouble ignores surrounding whitespace and accepts forms such
                        // as "1e3", which gives 1000. Any other text gives Error.VALUE rather than
                        // an exception.
                        s = ((Text)stack.pop()).getValue();
                        try
                        {
                            d = Double.parseDouble(s);
                            this.pushNumber(stack, d);
                        }
                        catch (final NumberFormatException e)
                        {
                            stack.push(Error.VALUE);
                        }
                        break;

                    case TYPE:
                        dt = stack.pop();
                        this.pushNumber(stack, dt.getCode());
                        break;

                    case IF:
                        // The stack holds condition, then-value, else-value, with the else-value
                        // on top. Both values are already computed, so "TRUE 1 2 IF" pushes 1 and
                        // discards 2.
                        dt = stack.pop();
                        DataType temp = stack.pop();
                        b = this.popLogical(stack);
                        if (b)
                        {
                            stack.push(temp);
                        }
                        else
                        {
                            stack.push(dt);
                        }
                        break;

                    case TODAY:
                        // The date fields come from the device's default calendar, so TODAY
                        // follows local time unless WP8 applies the shift below.
                        Calendar date = Calendar.getInstance();

                        DateTime dateTimeTemp = new DateTime();
                        dateTimeTemp.setHours(date.get(Calendar.HOUR_OF_DAY));
                        dateTimeTemp.setMinutes(date.get(Calendar.MINUTE));
                        dateTimeTemp.setYear(date.get(Calendar.YEAR));
                        dateTimeTemp.setMonth(date.get(Calendar.MONTH));
                        dateTimeTemp.setDay(date.get(Calendar.DAY_OF_MONTH));

                        if (WorkMobile.isCn1WP8)
                        {
                            // Shift by the host's timezone offset, given in hours.
                            double offset = Application.getHost().getTimezoneOffset();
                            // Example: an offset of 1.5 hours adds 5,400,000 to the milliseconds
                            // value before it is written back.
                            int currOffset = dateTimeTemp.getMilliSeconds();
                            currOffset = (int) (currOffset + offset * 60 * 60 * 1000);

                            dateTimeTemp.setMilliSeconds(currOffset);
                        }

                        dateTimeTemp.getHours();
                        dateTimeTemp.getMinutes();

                        // Only the date part is kept.
                        Number dateNum =
                          Number.createForDateOnly(dateTimeTemp.getTime());

                        stack.push(dateNum);

                        break;

                    case NOW:

                        Calendar date2 = Calendar.getInstance();

                        DateTime dateTimeTemp2 = new DateTime();
                        dateTimeTemp2.setHours(date2.get(Calendar.HOUR_OF_DAY));
                        dateTimeTemp2.setMinutes(date2.get(Calendar.MINUTE));
                        dateTimeTemp2.setSeconds(date2.get(Calendar.SECOND));
                        dateTimeTemp2.setYear(date2.get(Calendar.YEAR));
                        dateTimeTemp2.setMonth(date2.get(Calendar.MONTH));
                        dateTimeTemp2.setDay(date2.get(Calendar.DAY_OF_MONTH));

                        if (WorkMobile.isCn1WP8)
                        {
                            // Shift by the host's timezone offset, given in hours.
                            double offset = Application.getHost().getTimezoneOffset();
                            int currOffset = dateTimeTemp2.getMilliSeconds();
                            currOffset = (int) (currOffset + offset * 60 * 60 * 1000);

                            dateTimeTemp2.setMilliSeconds(currOffset);
                        }

                        // Hours, minutes and seconds become milliseconds since midnight. Example
                        // 18:00:00 gives 64,800,000, and dividing by 86,400,000 gives 0.75 of a
                        // day.
                        long nowMillis2 = (dateTimeTemp2.getHours() * 60
                          + dateTimeTemp2.getMinutes()) * 60 * 1000
                          + dateTimeTemp2.getSeconds() * 1000;

                        // Time of day as a fraction of a day, added to the date.
                        double newDoubleDate2 = nowMillis2 / 8.64E07;

                        Number dateNum2 =
                          Number.createForDateOnly(dateTimeTemp2.getTime());

                        newDoubleDate2 += dateNum2.getValue();

                        dt = new Number(newDoubleDate2);

                        stack.push(dt);

                        break;

                    case DATEPART:
                        // The part number is on top and the date below, so "x 2 DATEPART" pushes
                        // the year of x.
                        int part = (int)this.popNumber(stack);
                        this.pushNumber(stack, this.datePart(this.popDate(
                                        stack), part));
                        break;

                    case DATE:
                        {
                            // The stack holds year, month, day, with the day on top. Month and day
                            // overflow is carried forward, so "2023 2 30 DATE" gives 2 March 2023,
                            // since February 2023 has 28 days.
                            int day = (int)this.popNumber(stack);
                            int month = (int)this.popNumber(stack);
                            int year = (int)this.popNumber(stack);
                            while (month > 12)
                            {
                                year++;
                                month -= 12;
                            }
                            for (;;)
                            {
                                int ly = 0;
                                // Leap years are those divisible by 4 but not by 100, plus those
                                // divisible by 400, so 2000 uses the second DAYS row and 1900 the
                                // first.
                                if (((year % 4 == 0)
                                        && (year % 100 > 0))
                                        || (year % 400 == 0))
                                {
                                    ly = 1;
                                }
                                final int dayMax = Expression.DAYS[ly][month - 1];
                                if (day > dayMax)
                                {
                                    day -= dayMax;
                                    month++;
                                    if (month > 12)
                                    {
                                        year++;
                                        month -= 12;
                                    }
                                }
                                else
                                {
                                    break;
                                }
                            }
                            // Starting from epoch 0 in GMT leaves the time fields at zero, so the
                            // pushed value is midnight GMT of the built date.
                            final Calendar c = Calendar.getInstance(TimeZone
                                    .getTimeZone("GMT"));
                            c.setTime(new java.util.Date(0));
                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, month - 1);
                            c.set(Calendar.DATE, day);
                            l = c.getTime().getTime();
                            this.pushDate(stack, l);
                        }
                        break;

                    case TIME:
                        {
                            // The stack holds hour, minute, second, with the second on top.
                            // Negative and overflowing values are carried into the next unit and
                            // the hour wraps to 0–23. Example "1 -30 0 TIME": the hour becomes 0
                            // and the minutes 30, giving 00:30.
                            int sec = (int)this.popNumber(stack);
                            int min = (int)this.popNumber(stack);
                            int hour = (int)this.popNumber(stack);
                            // An exact negative multiple lands on 60: -60 seconds gives min -2 and
                            // sec 60. That is why the ≥ 60 check runs next, turning it into min -1
                            // and sec 0.
                            if (sec < 0)
                            {
                                min += (sec / 60) - 1;
                                sec = (sec % 60) + 60;
                            }
                            if (sec >= 60)
                            {
                                min += sec / 60;
                                sec = sec % 60;
                            }
                            if (min < 0)
                            {
                                hour += (min / 60) - 1;
                                min = (min % 60) + 60;
                            }
                            if (min >= 60)
                            {
                                hour += min / 60;
                                min = min % 60;
                            }
                            // The order matters here too: -24 becomes 0 + 24 = 24, which the next
                            // check reduces to 0.
                            if (hour < 0)
                            {
                                hour = (hour % 24) + 24;
                            }
                            if (hour >= 24)
                            {
                                hour = hour % 24;
                            }
                            // The pushed value is that time of day on 1 January 1970, in epoch
                            // milliseconds GMT.
                            final Calendar c = Calendar.getInstance(TimeZone
                                    .getTimeZone("GMT"));
                            c.setTime(new java.util.Date(0));
                            c.set(Calendar.HOUR_OF_DAY, hour);
                            c.set(Calendar.MINUTE, min);
                            c.set(Calendar.SECOND, sec);
                            l = c.getTime().getTime();
                            this.pushDate(stack, l);
                        }
                        break;

                    case ANDB:
                        // Both operands are cut to longs first, so "6 3 ANDB" gives 2 and "6 3
                        // ORB" gives 7.
                        this.pushNumber(stack, (long)this.popNumber(stack) &
                                        (long)this.popNumber(stack));
                        break;

                    case ORB:
                        this.pushNumber(stack, (long)this.popNumber(stack) |
                                        (long)this.popNumber(stack));
                        break;

                    case EXP:
                        this.pushNumber(stack, this.exp(this.popNumber(stack)));
                        break;

                    case LN:
                        try
                        {
                            this.pushNumber(stack, this.ln(this.popNumber(stack)));
                        }
                        catch (final IllegalArgumentException e)
                        {
                            stack.push(Error.NUM);
                        }
                        break;

                    case T:
                        // T turns any value into Text through its toString, so it never produces
                        // the ClassCastException path.
                        this.pushString(stack, stack.pop().toString());
                        break;

                    case UPP:
                        this.pushString(stack, this.popString(stack).toUpperCase());
                        break;

                    case LOW:
                        this.pushString(stack, this.popString(stack).toLowerCase());
                        break;

                    case SUBS:
                        // The stack holds text, search, replacement, with the replacement on top.
                        // Matches are replaced left to right without overlap, so "banana" with
                        // "an" → "AN" gives "bANANa". An empty search string leaves the text
                        // unchanged.
                        s = this.popString(stack);
                        final String s2 = this.popString(stack);
                        final String s3 = this.popString(stack);
                        // The capacity is only a size hint for the result with one replacement and
                        // does not limit growth.
                        final StringBuffer sb = new StringBuffer(Math.max(
                                s3.length() + s.length() - s2.length(), s3.length()));
                        if (!"".equals(s2))
                        {
                            int i = 0;
                            int r;
                            while ((r = s3.indexOf(s2, i)) > -1)
                            {
                                sb.append(s3.substring(i, r));
                                sb.append(s);
                                i = r + s2.length();
                            }
                            sb.append(s3.substring(i));
                        }
                        else
                        {
                            sb.append(s3);
                        }
                        this.pushString(stack, sb.toString());
                        break;

                    case FIND:
                        // The stack holds needle, text, start, with the 1-based start on top.
                        // Example "an" "banana" 3 FIND looks from index 2 and returns 4; a miss
                        // returns 0.
                        intVal = (int)this.popNumber(stack) - 1;
                        final String s5 = ((Text)stack.pop()).getValue();
                        final String s6 = ((Text)stack.pop()).getValue();
                        // A start past the end returns 0, and a start below 1 searches from the
                        // beginning.
                        if (intVal >= s5.length())
                        {
                            this.pushNumber(stack, 0);
                            break;
                        }
                        if (intVal < 0)
                        {
                            intVal = 0;
                        }
                        this.pushNumber(stack, s5.indexOf(s6, intVal) + 1);
                        break;

                    case DGET:
                        {
                            String componentArg = null;
                            ComponentModel model = null;

                            // The column name is on top and the subform component's name below it.
                            // A component that is not a subform gives Error.REF and pushes nothing
                            // else.
                            String evalName
                              = popString(stack);
                            componentArg
                              = popString(stack);
                            model
                              = form.getComponentByName(componentArg,
                                                        form.isUniqueNameFormulas());

                            if (!(model instanceof SubformComponentModel))
                            {
                                stack.push(Error.REF);
                                break;
                            }
                            else
                            {

                                // The subform's data is refreshed before the column is read, with
                                // extra global flags set only for classic subforms, so the values
                                // reflect the form's current subform contents.
                                if (model instanceof ClassicSubformModel)
                                {

                                    SubformComponentModel subModel
                                      = (SubformComponentModel) model;
                                    SubformComponentModel.setUpdateSubformsData(true);
                                    subModel.markCacheToUpdate();

                                    if (Application.getDisplayManager().openingNewForm)
                                    {
                                        Application.getDisplayManager().openingNewForm
                                          = false;
                                    }
                                    subModel.setNextUpdateLite(false);
                                    subModel.updateSubFormsData(
                                      WorkMobile.getApplication().
                                      getCurrentFormSubFormComponentData(subModel), false);

                                }
                                else if (model instanceof InlineSubformModel)
                                {
                                    InlineSubformModel inlineModel
                                      = (InlineSubformModel) model;
                                    inlineModel.setNextUpdateLite(false);
                                    inlineModel.updateSubFormsData(
                                      WorkMobile.getApplication().
                                      getCurrentFormSubFormComponentData(inlineModel),
                                      false);
                                }
                            }

                            // Every column entry is pushed in order with the count on top, the
                            // layout the aggregate instructions expect. Example: a two-row column
                            // pushes v1, v2, 2.
                            final Vector columnData =
                                        ((SubformComponentModel)
                                        model).getSubFormsEvaluationData(evalName);

                            final Enumeration columnEnum = columnData.elements();

                            while (columnEnum.hasMoreElements())
                            {
                                DataType nextHash = (DataType) columnEnum.nextElement();
                                stack.push(nextHash);
                            }
                            // the item count goes on top of the column values
                            pushNumber(stack, columnData.size());

                        }
                        break;

                    case DCOUNT:
                        {
                            // Text entries count only when non-empty; any other entry, including
                            // null, errors and numbers, counts.
                            final int count = (int)this.popNumber(stack);

                            int numberCount = 0;
                            for (int i1 = 0; i1 < count; i1++)
                            {
                                dt = stack.pop();
                                if (dt != null
                                        && dt instanceof Text)
                                {
                                    t = (Text)dt;
                                    if ((t.getValue() != null)
                                            && (t.getValue().length() > 0))
                                    {
                                        numberCount++;
                                    }
                                }
                                else
                                {
                                    numberCount++;
                                }
                            }
                            this.pushNumber(stack, numberCount);
                        }
                        break;

                    case DAVERAGE:
                        {
                            final int count = (int)this.popNumber(stack);

                            double averageSum = 0;

                            // The sum uses only Number entries, but the divisor is the full count,
                            // so 4, "x", 8 averages to 12 / 3 = 4. A count of zero gives 0.
                            for (int i1 = 0; i1 < count; i1++)
                            {
                                dt = stack.pop();
                                if (dt != null
                                        && dt instanceof Number)
                                {
                                    n = (Number)dt;
                                    averageSum += n.getValue();
                                }
                            }

                            if (count > 0)
                            {
                                this.pushNumber(stack,
                                                averageSum / count);
                            }
                            else
                            {
                                this.pushNumber(stack, 0);
                            }
                        }
                        break;

                    case DMIN:
                        {
                            final int count = (int)this.popNumber(stack);

                            // Only Number entries are compared. If none are found, 0 is pushed
                            // instead of Double.MAX_VALUE.
                            double min = Double.MAX_VALUE;
                            int numberCount = 0;
                            for (int i1 = 0; i1 < count; i1++)
                            {
                                dt = stack.pop();
                                if (dt != null
                                        && dt instanceof Number)
                                {
                                    n = (Number)dt;
                                    min = Math.min(min, n.getValue());
                                    numberCount++;
                                }
                            }

                            if (numberCount > 0)
                            {
                                this.pushNumber(stack, min);
                            }
                            else
                            {
                                this.pushNumber(stack, 0);
                            }
                        }
                        break;

                    case DMAX:
                        {
                            final int count = (int)this.popNumber(stack);

                            // -Double.MAX_VALUE is the smallest finite double, so any Number found
                            // replaces it. If none are found, 0 is pushed.
                            double max = -Double.MAX_VALUE;
                            int numItems = 0;
                            for (int i1 = 0; i1 < count; i1++)
                            {
                                dt = stack.pop();
                                if (dt != null
                                        && dt instanceof Number)
                                {
                                    n = (Number)dt;
                                    max = Math.max(max, n.getValue());
                                    numItems++;
                                }
                            }

                            if (numItems > 0)
                            {
                                this.pushNumber(stack, max);
                            }
                            else
                            {
                                this.pushNumber(stack, 0);
                            }
                        }
                        break;

                    case DSUM:
                        {
                            final int count = (int)this.popNumber(stack);

                            // Non-Number entries are popped and skipped, so an empty column or one
                            // with text only sums to 0.
                            double sum = 0;
                            for (int i1 = 0; i1 < count; i1++)
                            {
                                dt = stack.pop();
                                if (dt != null && dt instanceof Number)
                                {
                                    n = (Number)dt;
                                    sum += n.getValue();
                                }

                            }
                            this.pushNumber(stack, sum);
                        }
                        break;

                    case PGET:
                        final String lookupId = popString(stack);
                        // The value comes from the current form's evaluation lookup, not from
                        // form's own lookup. With no current form, or a missing key, the result is
                        // Error.REF.
                        if (form.isSubForm()
                                || WorkMobile.getApplication().getCurrentForm() != null)
                        {
                            h = WorkMobile.getApplication().getCurrentForm()
                                        .getEvaluationLookup();
                            o = h.containsKey(lookupId) ? (DataType) h.get(lookupId)
                                        : Error.REF;
                        }
                        else
                        {
                            o = Error.REF;
                        }
                        stack.push(o);
                        break;

                    case ITEM:
                        // The key on top is wrapped as Text, and the Map below is looked up with
                        // it; a non-Map or non-Text operand yields Error.VALUE.
                        t = new Text(this.popString(stack));
                        m = this.popMap(stack);
                        o = m.get(t);
                        stack.push(o);
                        break;

                    case EXISTS:
                        t = new Text(this.popString(stack));
                        m = this.popMap(stack);
                        stack.push(new Logical(m.containsKey(t)));
                        break;

                    case LOAD:
                        {
                            // Without a property lookup on the form, the event is logged and
                            // Text.EMPTY is pushed, so evaluation carries on.
                            t = (Text)stack.pop();
                            Text targetText = Text.EMPTY;

                            if (form.getPropertyLookup() != null)
                            {
                                targetText = form.getPropertyLookup().get(t);
                            }
                            else
                            {
                                Application.log(900,
                                                "Tried to load property lookup value before the lookup had been initialised!",
                                                null);
                            }

                            stack.push(targetText);
                        }
                        break;

                    case MID:
                        // The stack holds text, start, length, with the length on top. Both
                        // numbers are cut to ints before Text.mid is called.
                        final int length = (int)this.popNumber(stack);
                        intVal = (int)this.popNumber(stack);
                        t = (Text)stack.pop();
                        stack.push(t.mid(intVal, length));
                        break;

                    case FIXED:
                        // The stack holds number, digits, commas flag, with the flag on top.
                        final boolean commas = this.popLogical(stack);
                        final int digits = (int)this.popNumber(stack);
                        n = (Number)stack.pop();
                        stack.push(n.fixed(digits, commas));
                        break;

                    default:
                        // Non-negative codes are data indexes, and the shared literal object
                        // itself is pushed, the same instance on every evaluation.
                        stack.push(this.data[instruction]);
                        break;
                }
            }
            catch (final ClassCastException e)
            {
                stack.push(Error.VALUE);
            }
        }

        // Only the top value is returned; anything left below it is dropped with the stack.
        return stack.pop();

    }

    /**
     * Runs in time mode with no exception handling here, so SUB measures clock differences and
     * failures reach the caller.
     */
    public DataType evaluateTimeWith(final Form context)
    {
        return this.doEvaluateWith(context, true);
    }

    /**
     * Any Throwable during evaluation, such as a null form used by DGET, yields empty Text instead
     * of propagating.
     */
    public DataType evaluateWith(final Form context)
    {
        DataType dt;
        try
        {
            dt = this.doEvaluateWith(context, false);
        }
        catch (final Throwable t)
        {
            dt = new Text("");
        }
        return dt;
    }

    /**
     * The literal array itself is returned, so changes to its entries affect every later
     * evaluation of this expression.
     */
    public DataType[] getData()
    {
        return this.data;
    }

    /**
     * Scans backwards, and for each GET or DGET takes the literal that supplies its component
     * name. Example "\"A\" GET \"B\" GET ADD" compiles to {0, -10, 1, -10, -11} and returns B then
     * A, the reverse of their order in the text. Index 0 is never checked, since an opcode there
     * has no operand before it.
     */
    public Vector getReferencedComponentNames()
    {
        Vector componentNames = new Vector();
        for (int i = this.instructions.length - 1; i >= 1; i--)
        {
            DataType dt = null;
            switch (this.instructions[i])
            {
                case GET:
                    // Stepping onto GET's operand means the loop's own decrement moves past it, so
                    // a literal name is not read again as an instruction.
                    i--;
                    // The name must be a data index pointing at Text; a computed name, such as the
                    // result of CONCAT, is logged under code 900 and left out.
                    if ((i < 0)
                            || (this.instructions[i] < 0)
                            || !(this.data[this.instructions[i]] instanceof Text))
                    {
                        Application.log(900, "", null);
                    }
                    else
                    {
                        dt = (Text)this.data[this.instructions[i]];
                        componentNames.addElement(dt);
                    }
                    break;
                case DGET:
                    // DGET's column name sits directly before it, so the component name is two
                    // slots back.
                    i -= 2;
                    if ((i < 0)
                            || (this.instructions[i] < 0)
                            || !(this.data[this.instructions[i]] instanceof Text))
                    {
                        Application.log(900, "", null);
                    }
                    else
                    {
                        dt = (Text)this.data[this.instructions[i]];
                        componentNames.addElement(dt);
                    }
                    break;
            }
        }

        return componentNames;
    }

    /**
     * Works like getReferencedComponentNames but collects only the Text literals directly before
     * PGET, the names read from the current form's lookup.
     */
    public Vector getReferencedParentComponentNames()
    {
        Vector componentNames = new Vector();
        for (int i = this.instructions.length - 1; i >= 1; i--)
        {

            switch (this.instructions[i])
            {
                case PGET:
                    i--;
                    if ((i < 0)
                            || (this.instructions[i] < 0)
                            || !(this.data[this.instructions[i]] instanceof Text))
                    {
                        Application.log(900, "", null);
                    }
                    else
                    {
                        componentNames.addElement((Text)this.data[this.instructions[i]]);
                    }
                    break;
            }
        }

        return componentNames;
    }

}
