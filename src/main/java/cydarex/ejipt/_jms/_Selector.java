/*
 * Parses a JMS message selector string into a tree of grammar nodes once, then evaluates that tree
 * against each message to decide whether it matches. Parsing is recursive descent with
 * backtracking. Each static singleton rule tries its alternatives in order from the same cursor
 * position and builds a fresh node that records the chosen alternative and the matched children.
 * Left-recursive rules keep extending the node just built with the next operator. Precedence runs
 * from OR down through AND, NOT, comparisons, addition, multiplication and unary minus to atoms,
 * which read numbers, keywords, identifiers and quoted strings. Evaluation walks the tree from the
 * root, resolves identifiers to headers or properties of the message, and turns any failure into
 * no match.
 */
package cydarex.ejipt._jms;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Construct it with the selector text, which throws InvalidSelectorException unless the whole text
 * parses, then call _evaluate once per message. The static grammar is shared by all instances;
 * each instance holds only its own tree.
 */
public final class _Selector {

    /**
     * These static singletons are the grammar itself. Trees built by parsing are separate
     * instances of the same classes and carry no alternatives of their own.
     */
    static final _Node _selectorExp = new _SelectorExp();

    static final _Node _orExp = new _OrExp();

    static final _Node _andExp = new _AndExp();

    static final _Node _booleanExp = new _BooleanExp();

    static final _Node _relationalExp = new _RelationalExp();

    static final _Node _additiveExp = new _AdditiveExp();

    static final _Node _multiplicativeExp = new _MultiplicativeExp();

    static final _Node _unaryExp = new _UnaryExp();

    static final _Node _atom = new _Atom();

    /**
     * This one NumberFormat is shared by every parse. Its locale is fixed, so a literal reads the
     * same in every default locale, and a parse holds its lock, since a NumberFormat is not
     * thread-safe.
     */
    static final NumberFormat _parser = NumberFormat.getInstance(Locale.US);

    static {
        // Alternatives refer to other singletons, so every singleton must already be assigned
        // before any _init runs; otherwise a path would hold null.
        _selectorExp._init();
        _orExp._init();
        _andExp._init();
        _booleanExp._init();
        _relationalExp._init();
        _additiveExp._init();
        _multiplicativeExp._init();
        _unaryExp._init();
        _atom._init();
    }

    /**
     * Root of the parsed tree, set once in the constructor and read by _evaluate.
     */
    private _Node _expTree;

    /**
     * Rejects text that is not consumed in full. For example "a = 1 )" parses as "a = 1", leaves
     * ")" unread and fails the completeness check below. A null selector throws
     * NullPointerException from trim.
     */
    _Selector(String sel) throws InvalidSelectorException {
        // An empty selector means no selector, so it is read as TRUE and every message matches.
        // Trailing whitespace is trimmed, since no rule reads it.
        _Cursor cursor = new _Cursor((sel.trim().length() == 0) ? "TRUE" : sel.trim());

        try {
            // Parsing starts at the top rule with no left child, so if every alternative fails it
            // throws instead of returning a partial tree.
            _expTree = _selectorExp._parse(cursor, null);
        }
        catch (ParseException pe) {
            throw new InvalidSelectorException("Caught ParseException", null);
        }

        // A parse can succeed on a prefix, because each rule stops where its alternatives stop
        // matching; only a cursor at the end shows that the whole text was read.
        if (!cursor._isComplete()) {
            throw new InvalidSelectorException("Incomplete parse", null);
        }
    }

    /**
     * Any failure during evaluation, such as a comparison with a missing property or a
     * non-Boolean result, is unknown, and unknown is no match.
     */
    public boolean _evaluate(Message message) {
        try {
            // A root that is not a Boolean, such as the selector "3", fails the cast, and a NULL
            // root fails the unboxing; both end in false.
            return ((Boolean) _expTree._evaluate(message)).booleanValue();
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Holds the selector text and the read position shared by every rule during one parse; rules
     * move _index forward as they match and set it back when an alternative fails.
     */
    private static final class _Cursor {

        final String _text;

        int _index;

        _Cursor(String text) {
            _text = text;
        }

        boolean _isComplete() {
            return (_index >= _text.length());
        }

        /**
         * Skips control characters and spaces (code 32 or below), then matches the token
         * case-insensitively. A keyword must not be followed by an identifier character, so
         * ORDER is not read as OR. The index only advances on a match, but skipped whitespace
         * stays consumed either way.
         */
        boolean _isMatching(String str) {
            int     length = _text.length();
            boolean match;

            while ((_index < length) && (_text.charAt(_index) <= 32)) {
                _index++;
            }

            // With ignoreCase set, regionMatches lets "and" match "AND". The following-character
            // check applies only to tokens that start with a letter, so an operator such as "<"
            // may be followed by anything.
            match = _text.regionMatches(true, _index, str, 0, str.length())
                    && !(Character.isLetter(str.charAt(0))
                         && ((_index + str.length()) < length)
                         && Character.isJavaIdentifierPart(_text.charAt(_index + str.length())));

            if (match) {
                _index += str.length();
            }

            return match;
        }
    }


    /**
     * Grammar rule; parsing tries each alternative in _paths in turn.
     */
    private abstract static class _Node {

        /**
         * When true, a successful parse tries to extend its result as the left operand of a
         * further operator, which gives left-associative chains.
         */
        final boolean _recursive;

        /**
         * When false, keyword and operator strings matched in a path are not kept among the
         * children.
         */
        final boolean _include;

        /**
         * One array of alternatives per rule, each a sequence of singleton nodes and literal
         * tokens; a path that begins with this is left-recursive and needs a left child.
         */
        Object[] _paths[];

        /**
         * Matched items of the chosen path in order, such as [left, "+", right] for addition,
         * which is why evaluators read the right operand at index 2.
         */
        Object[] _children;

        /**
         * Which alternative matched; each _specificEvaluate switches on it to pick the operation,
         * and index 0 is the single-child case.
         */
        int _index;

        _Node(boolean recursive, boolean include) {
            _recursive = recursive;
            _include   = include;
        }

        /**
         * Single-child nodes pass straight through, so an atom wrapped by every precedence level
         * is evaluated through one chain of delegations.
         */
        Object _evaluate(Message message) throws JMSException {
            if (_children.length == 1) {

                // We don't really have a non-trivial node
                return ((_Node) _children[0])._evaluate(message);
            }

            return _specificEvaluate(message);
        }

        abstract void _init();

        /**
         * With leftChild set, only paths that begin with this can match, and leftChild takes the
         * place of that leading reference. Example: for "1 - 2 - 3" the additive rule first builds
         * a node for 1, extends it to (1 - 2), then to ((1 - 2) - 3), and the next extension fails
         * and returns that tree.
         */
        _Node _parse(_Cursor cursor,
                     _Node leftChild)
                throws ParseException {
            final int start = cursor._index;

            out: for (int i = 0; i < _paths.length; i++) {
                Object   next;
                Object[] path = _paths[i];

                // Every alternative restarts from the same position, so a partial match of an
                // earlier one leaves no trace.
                cursor._index = start;

                _Node left = leftChild;

                try {
                    ArrayList children = new ArrayList(path.length);

                    for (int source = 0; source < path.length; source++) {
                        next = path[source];

                        if (left == null) {
                            if (next instanceof _Node) {
                                // A path that starts with the rule itself cannot be tried without
                                // a left child, since that would recurse forever; throwing moves
                                // on to the next path.
                                if (this == next) {
                                    throw new ParseException(null, 0);
                                }

                                // Nested rules always start without a left child and extend
                                // themselves through their own recursion.
                                children.add(((_Node) next)._parse(cursor,
                                        null));
                            } else if (cursor._isMatching((String) next)) {
                                if (_include) {
                                    children.add(next);
                                }
                            } else {

                                // On to next path
                                continue out;
                            }
                        } else if ((this == next)
                                   && getClass().equals(left.getClass())) {
                            children.add(left);

                            left = null;
                        } else {

                            // On to next path
                            continue out;
                        }
                    }

                    // The new node has the rule's class but is not the singleton, so it has no
                    // _paths and serves only for evaluation.
                    _Node parsed = getClass().newInstance();

                    parsed._children = children.toArray(new Object[children
                                                                  .size()]);
                    parsed._index = i;

                    // Chaining stops at the end of the text. Otherwise the new node becomes the
                    // left child of another attempt, which returns it unchanged if no operator
                    // follows.
                    return (_recursive &&!cursor._isComplete())
                           ? _parse(cursor, parsed)
                           : parsed;
                }
                catch (InstantiationException ie) {}
                catch (IllegalAccessException iae) {}
                catch (ParseException pe) {

                    // Try next path
                    continue;
                }
            }

            // We were unable to complete the current path
            if (leftChild == null) {
                // At the top level, failure of every path is a parse error. When continuing a left
                // child, failure just ends the extension, and gives back what the paths read.
                throw new ParseException(null, 0);
            }

            // Goes back to where this extension attempt began, undoing whitespace or tokens
            // consumed by the failed paths.
            cursor._index = start;

            return leftChild;
        }

        /**
         * Computes the value of a node with several children from the alternative recorded in
         * _index.
         */
        abstract Object _specificEvaluate(Message message) throws JMSException;
    }


    /**
     * Leaf rule for literals and identifiers. It parses by scanning characters itself rather than
     * through alternatives, and its single child is the literal value or the identifier name.
     */
    private static final class _Atom extends _Node {

        _Atom() {
            super(false, true);
        }

        /**
         * Returns numbers as Double, strings in single quotes, Booleans as they are and null for
         * NULL; identifiers are looked up on the message at every evaluation.
         */
        Object _evaluate(final Message message) throws JMSException {
            Object value = _children[0];

            if (value instanceof String) {
                String str = (String) value;

                // The result of substring is discarded, so quoted literals stay quoted. String
                // headers and properties are wrapped in quotes below so that both sides compare the
                // same way.
                if (str.charAt(0) == '\'') {

                    // Quoted string -- kept with its quotes, like string properties
                    str.substring(1, str.length() - 1);
                } else {

                    // Identifier -- check well-knowns then properties
                    try {
                        // Header names are matched case-sensitively; any other name is looked up
                        // as a property.
                        if (str.equals("JMSDeliveryMode")) {
                            // The delivery mode reads as the string 'PERSISTENT' or
                            // 'NON_PERSISTENT'.
                            value = (message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT)
                                    ? "PERSISTENT" : "NON_PERSISTENT";
                        } else if (str.equals("JMSPriority")) {
                            // Numeric headers become Double so they share a class with numeric
                            // literals, which the parser also turns into Double; JMSPriority = 4
                            // compares 4.0 with 4.0.
                            value = new Double((double) message
                                    .getJMSPriority());
                        } else if (str.equals("JMSMessageID")) {
                            value = message.getJMSMessageID();
                        } else if (str.equals("JMSTimestamp")) {
                            value = new Double((double) message
                                    .getJMSTimestamp());
                        } else if (str.equals("JMSCorrelationID")) {
                            value = message.getJMSCorrelationID();
                        } else if (str.equals("JMSType")) {
                            value = message.getJMSType();
                        } else {

                            // TBD -- Verify against spec what want to do here
                            value = message.getObjectProperty(str);

                            if (value instanceof Number) {
                                // Numeric properties become Double too, like the headers above.
                                value = new Double(((Number) value).doubleValue());
                            } else if (value == null) {
                                // A property that is absent from the message fails evaluation, and
                                // _evaluate then treats the message as no match.
                                throw new JMSException("null property");
                            }
                        }

                        // Wrapping also covers string headers, so JMSType = 'car' compares "'car'"
                        // with "'car'".
                        if (value instanceof String) {
                            value = "'" + value + "'";
                        }
                    }
                    catch (Exception ie) {
                        // Every failure, including the absent property above, leaves as a
                        // JMSException, which IS NULL and OR catch.
                        throw new JMSException(ie.toString());
                    }
                }
            }

            return value;
        }

        void _init() {
            _paths      = new Object[8][];
            _paths[0]   = new Object[] { "a" };
            _paths[1]   = new Object[] { "b" };
            _paths[2]   = new Object[] { "c" };
            _paths[3]   = new Object[] { "d" };
            _paths[4]   = new Object[] { "e" };
            _paths[5]   = new Object[] { "f" };
            _paths[6]   = new Object[] { "g" };
            _paths[7]   = new Object[] { "h" };
        }

        /**
         * Reads one atom after leading whitespace: a number first, else an identifier or keyword,
         * else a quoted string.
         */
        _Node _parse(_Cursor cursor,
                     _Node left)
                throws ParseException {
            String    text   = cursor._text;
            int       index  = cursor._index;
            final int length = text.length();

            // Advance past WhiteSpace
            while ((index < length) && (text.charAt(index) <= 32)) {
                index++;
            }

            final int begin = index;

            ParsePosition pp = new ParsePosition(index);

            // Try parsing number first
            Object obj;

            synchronized (_parser) {
                // On failure parse returns null and leaves the position unchanged, which the index
                // check below detects.
                obj = _parser.parse(text, pp);
            }

            // NumberFormat may give a Long or a Double; turning both into Double keeps numeric
            // literals of the same class.
            if (obj instanceof Number) {

                // Send out Doubles only
                obj = new Double(((Number) obj).doubleValue());
            }

            index = pp.getIndex();

            // The number parse consumed nothing, so the other forms are tried.
            if (index <= begin) {
                // If only whitespace remained, there is no atom, and the else below rejects it.
                if ((index < length) && Character.isJavaIdentifierStart(text.charAt(index))) {

                    // Identifier
                    final int start = index;

                    for (index++;
                            ((index < length)
                             && Character.isJavaIdentifierPart(text
                                 .charAt(index))); index++) {
                        ;
                    }

                    String match = text.substring(start, index);

                    // Reserved words cannot be atoms, and failing here lets a caller's NOT or
                    // operator path read them instead. For example, in "NOT x" the comparison path
                    // fails on NOT, and the NOT path then matches.
                    if ("NOT".equalsIgnoreCase(match)
                            || "AND".equalsIgnoreCase(match)
                            || "OR".equalsIgnoreCase(match)
                            || "BETWEEN".equalsIgnoreCase(match)
                            || "LIKE".equalsIgnoreCase(match)
                            || "IN".equalsIgnoreCase(match)
                            || "IS".equalsIgnoreCase(match)) {
                        throw new ParseException(null, 0);
                    } else if ("TRUE".equalsIgnoreCase(match)) {
                        obj = Boolean.TRUE;
                    } else if ("FALSE".equalsIgnoreCase(match)) {
                        obj = Boolean.FALSE;
                    } else if ("NULL".equalsIgnoreCase(match)) {
                        // NULL yields a null child; evaluating it gives null, which no comparison
                        // but IS NULL, and no logical rule, accepts as an operand.
                        obj = null;
                    } else {
                        // An identifier keeps its unquoted name, which _evaluate tells apart from
                        // a literal by the missing leading quote.
                        obj = match;
                    }
                } else if ((index < length) && (text.charAt(index) == '\'')) {

                    // Quoted String
                    int    start = index++;
                    String strAcum;

                    strAcum = null;

                    // Reads up to each closing quote, keeping the opening quote; a doubled quote
                    // adds one quote and reading goes on. Example: 'it''s' gives "'it'" at the
                    // first closing quote, then start moves to the second quote, the next run adds
                    // "s" and a quote, and the result is "'it's'".
                    while (true) {
                        for (; ((index < length)
                                && (text.charAt(index) != '\'')); index++) {
                            ;
                        }

                        // Grab chars up to quote
                        if (strAcum == null) {
                            strAcum = text.substring(start, index++);
                        } else {
                            strAcum += text.substring(start + 1, index++);
                        }

                        strAcum += "'";

                        if ((index >= length)
                                || (text.charAt(index) != '\'')) {
                            break;
                        }

                        // Doubled quote -- continue after it
                        start = index++;
                    }

                    obj = strAcum;
                } else {

                    // Not a good start -- back up
                    throw new ParseException(null, 0);
                }
            }

            // The cursor moves only once the atom has parsed, so the throwing cases above leave it
            // unchanged.
            cursor._index = index;

            // Each atom gets a new node whose single child is the value.
            _Node atom = new _Atom();

            atom._children = new Object[] { obj };

            return atom;
        }

        Object _specificEvaluate(Message message) throws JMSException {
            throw new RuntimeException(
                "_specificEvaluate called on Atom!");
        }
    }


    /**
     * Handles unary minus: the negated value is returned, as a Double, only when the operand is a
     * number.
     */
    private static final class _UnaryExp extends _Node {

        _UnaryExp() {
            super(false, true);
        }

        /**
         * The parenthesized paths take an additive expression, so arithmetic can be grouped, as in
         * (1 + 2) * 3.
         */
        void _init() {
            _paths      = new Object[4][];
            _paths[0]   = new Object[] { _atom };
            _paths[1]   = new Object[] { "(", _additiveExp, ")" };
            _paths[2]   = new Object[] { "-", _atom };
            _paths[3]   = new Object[] { "-", "(", _additiveExp, ")" };
        }

        Object _specificEvaluate(Message message) throws JMSException {
            Object value = null;

            // Case 2 reads the operand after "-" and falls through to the default break. Case 3
            // reads the operand at child index 2, after "-" and "(". Example: -(2 + 3) evaluates
            // to -5.0.
            switch (_index) {

                // Parentheses without a minus return the inner value unchanged.
                case 1 :
                    return ((_Node) _children[1])._evaluate(message);

                case 2 :
                    value = ((_Node) _children[1])._evaluate(message);
                default : {
                    break;
                }

                case 3 :
                    value = ((_Node) _children[2])._evaluate(message);
            }

            if (value instanceof Number) {
                return new Double(-((Number) value).doubleValue());
            }

            return new Boolean(true);
        }
    }


    private static final class _MultiplicativeExp extends _Node {

        _MultiplicativeExp() {
            super(true, true);
        }

        /**
         * Multiplication binds tighter than addition because additive operands are parsed by this
         * rule.
         */
        void _init() {
            _paths      = new Object[3][];
            _paths[0]   = new Object[] { _unaryExp };
            _paths[1]   = new Object[] { this, "*", _unaryExp };
            _paths[2]   = new Object[] { this, "/", _unaryExp };
        }

        /**
         * Both operands are evaluated before the type check, so a failing identifier on either
         * side throws whatever the other side holds.
         */
        Object _specificEvaluate(Message message) throws JMSException {
            Object left = ((_Node) _children[0])._evaluate(message);
            Object right = ((_Node) _children[2])._evaluate(message);
            Double rval = null;

            if ((left instanceof Number) && (right instanceof Number)) {
                switch (_index) {

                    case 1 : {
                        rval = new Double(((Number) left).doubleValue()
                                          * ((Number) right).doubleValue());

                        break;
                    }

                    case 2 : {
                        // Division is on doubles, so dividing by zero gives infinity or NaN rather
                        // than throwing.
                        rval = new Double(((Number) left).doubleValue()
                                          / ((Number) right).doubleValue());

                        break;
                    }
                }
            } else {
                return new Boolean(true);
            }

            return rval;
        }
    }


    private static final class _AdditiveExp extends _Node {

        _AdditiveExp() {
            super(true, true);
        }

        /**
         * Both operators share one left-recursive chain, so 10 - 4 + 1 groups as (10 - 4) + 1 and
         * gives 7.0.
         */
        void _init() {
            _paths      = new Object[3][];
            _paths[0]   = new Object[] { _multiplicativeExp };
            _paths[1]   = new Object[] { this, "+", _multiplicativeExp };
            _paths[2]   = new Object[] { this, "-", _multiplicativeExp };
        }

        /**
         * The operator child at index 1 is not read, since _index already records which one
         * matched.
         */
        Object _specificEvaluate(Message message) throws JMSException {
            Object left = ((_Node) _children[0])._evaluate(message);
            Object right = ((_Node) _children[2])._evaluate(message);
            Double rval = null;

            if ((left instanceof Number) && (right instanceof Number)) {
                switch (_index) {

                    case 1 : {
                        rval = new Double(((Number) left).doubleValue()
                                          + ((Number) right).doubleValue());

                        break;
                    }

                    case 2 : {
                        rval = new Double(((Number) left).doubleValue()
                                          - ((Number) right).doubleValue());

                        break;
                    }
                }
            } else {
                return new Boolean(true);
            }

            return rval;
        }
    }


    private static final class _RelationalExp extends _Node {

        _RelationalExp() {
            super(true, true);
        }

        /**
         * Alternatives are tried in order, so < comes before <= and <>. For "a <= 3" the < path
         * matches, but its operand cannot start at "=", so that path fails and <= is tried.
         * Equality and inequality take a boolean expression on the right, so a Boolean can be
         * compared with a nested comparison.
         */
        void _init() {
            _paths      = new Object[10][];
            _paths[0]   = new Object[] { _additiveExp };
            _paths[1]   = new Object[] { this, "=", _booleanExp };
            _paths[2]   = new Object[] { this, "<", _additiveExp };
            _paths[3]   = new Object[] { this, ">", _additiveExp };
            _paths[4]   = new Object[] { this, "<=", _additiveExp };
            _paths[5]   = new Object[] { this, ">=", _additiveExp };
            _paths[6]   = new Object[] { this, "<>", _booleanExp };
            _paths[7]   = new Object[] { this, "LIKE", _atom };
            _paths[8]   = new Object[] { this, "NOT", "LIKE", _atom };
            _paths[9]   = new Object[] { this, "IS", "NULL" };
        }

        Object _specificEvaluate(Message message) throws JMSException {
            // IS NULL: an absent property fails its atom, so that failure means null here.
            if (_index == 9) {
                try {
                    // A present value gives false, whatever its type.
                    return new Boolean(((_Node) _children[0])._evaluate(message) == null);
                }
                catch (JMSException je) {
                    return new Boolean(true);
                }
            }

            // The right operand is the last child, since NOT LIKE puts two keywords between the
            // operands.
            Object  left = ((_Node) _children[0])._evaluate(message);
            Object  right = ((_Node) _children[_children.length - 1])._evaluate(message);
            boolean val = false;

            // Operands of different classes, e.g. Double against String, do not compare, so the
            // comparison is false.
            if ((left instanceof Comparable) && (right instanceof Comparable)
                    && left.getClass().equals(right.getClass())) {
                // Doubles compare numerically, and strings compare lexicographically with their
                // quotes included.
                int compare = ((Comparable) left).compareTo(right);

                switch (_index) {

                    case 1 : {
                        val = (compare == 0);

                        break;
                    }

                    case 2 : {
                        val = (compare < 0);

                        break;
                    }

                    case 3 : {
                        val = (compare > 0);

                        break;
                    }

                    case 4 : {
                        val = (compare <= 0);

                        break;
                    }

                    case 5 : {
                        val = (compare >= 0);

                        break;
                    }

                    case 6 : {
                        val = (compare != 0);

                        break;
                    }

                    // LIKE and NOT LIKE: % becomes .* and _ becomes . between quoted runs of the
                    // pattern. Both sides keep their quotes, which match each other. ESCAPE is not
                    // parsed.
                    case 7 :
                    case 8 : {
                        // Example: the pattern "'a_c%'" becomes \Q'a\E.\Qc\E.*\Q'\E, which matches
                        // "'abcd'". Comparing the match with (_index == 7) inverts the result for
                        // NOT LIKE.
                        val = (Pattern.matches("(?s)" + Pattern.quote((String) right)
                                .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                                (String) left) == (_index == 7));

                        break;
                    }
                }
            } else if ((left instanceof Boolean) && (right instanceof Boolean)) {
                if (_index == 1) {
                    val = (((Boolean) left).booleanValue()
                           == ((Boolean) right).booleanValue());
                } else {
                    val = (((Boolean) left).booleanValue()
                           != ((Boolean) right).booleanValue());
                }
            }

            return new Boolean(val);
        }
    }


    private static final class _BooleanExp extends _Node {

        _BooleanExp() {
            super(false, true);
        }

        /**
         * NOT applies to a single comparison or to a parenthesized OR expression, so it binds
         * tighter than AND and OR.
         */
        void _init() {
            _paths      = new Object[4][];
            _paths[0]   = new Object[] { _relationalExp };
            _paths[1]   = new Object[] { "(", _orExp, ")" };
            _paths[2]   = new Object[] { "NOT", _relationalExp };
            _paths[3]   = new Object[] { "NOT", "(", _orExp, ")" };
        }

        Object _specificEvaluate(Message message) throws JMSException {
            Object value = null;

            // Same fall-through layout as unary minus: case 2 negates the comparison after NOT,
            // and case 3 negates the expression after NOT and "(".
            switch (_index) {

                case 1 :
                    // A parenthesized expression is returned as it is.
                    return ((_Node) _children[1])._evaluate(message);

                case 2 :
                    value = ((_Node) _children[1])._evaluate(message);
                default : {
                    break;
                }

                case 3 :
                    value = ((_Node) _children[2])._evaluate(message);
            }

            if (value instanceof Boolean) {
                return new Boolean(!((Boolean) value).booleanValue());
            }

            return new Boolean(true);
        }
    }


    private static final class _AndExp extends _Node {

        _AndExp() {
            super(true, true);
        }

        void _init() {
            _paths      = new Object[2][];
            _paths[0]   = new Object[] { _booleanExp };
            _paths[1]   = new Object[] { this, "AND", _booleanExp };
        }

        /**
         * Both sides are always evaluated, and an exception from either goes up to the enclosing
         * rule, so an unknown side makes the whole AND fail.
         */
        Object _specificEvaluate(Message message) throws JMSException {
            Object left = ((_Node) _children[0])._evaluate(message);
            Object right = ((_Node) _children[2])._evaluate(message);

            if ((left instanceof Boolean) && (right instanceof Boolean)) {
                return new Boolean(((Boolean) left).booleanValue()
                                   && ((Boolean) right).booleanValue());
            }

            return new Boolean(true);
        }
    }


    private static final class _OrExp extends _Node {

        _OrExp() {
            super(true, true);
        }

        void _init() {
            _paths      = new Object[2][];
            _paths[0]   = new Object[] { _andExp };
            _paths[1]   = new Object[] { this, "OR", _andExp };
        }

        /**
         * A side that fails, such as a comparison with an absent property, is unknown. Unknown OR
         * TRUE is TRUE; otherwise the failure stands.
         */
        Object _specificEvaluate(Message message) throws JMSException {
            // If both sides fail, the second exception is the one rethrown.
            JMSException unknown = null;
            Object       left    = null;
            Object       right   = null;

            try {
                left = ((_Node) _children[0])._evaluate(message);
            }
            catch (JMSException je) {
                unknown = je;
            }

            try {
                right = ((_Node) _children[2])._evaluate(message);
            }
            catch (JMSException je) {
                unknown = je;
            }

            // Example: with no property p and JMSPriority 5, "p = 1 OR JMSPriority > 3" gives
            // TRUE, whereas "p = 1 OR JMSPriority > 6" rethrows and the message does not match.
            if (Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right)) {
                return new Boolean(true);
            } else if (unknown != null) {
                throw unknown;
            }

            if ((left instanceof Boolean) && (right instanceof Boolean)) {
                return new Boolean(((Boolean) left).booleanValue()
                                   || ((Boolean) right).booleanValue());
            }

            return new Boolean(true);
        }
    }


    private static final class _SelectorExp extends _Node {

        _SelectorExp() {
            super(false, false);
        }

        /**
         * Its one path holds only the OR rule, so the parsed node has a single child, the OR tree,
         * and evaluation passes straight to it.
         */
        void _init() {
            _paths      = new Object[1][];
            _paths[0]   = new Object[] { _orExp };
        }

        Object _specificEvaluate(Message message) throws JMSException {
            return null;
        }
    }
}
