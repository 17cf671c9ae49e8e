package cydarex.ejipt._jms;

import static org.junit.Assert.*;

import java.util.Locale;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Message selectors, parsed by _Selector and applied through _Filter. */
public class SelectorTest {

    static final _Destination QUEUE = new _Destination("q") {};

    static Locale locale;

    /** The class runs under a default locale whose decimal separator is a comma. */
    @BeforeClass
    public static void germanLocale() {
        // The default is saved here and restored after the class, so other classes keep their own
        // locale.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
    }

    @AfterClass
    public static void restoreLocale() {
        Locale.setDefault(locale);
    }

    static boolean matches(String selector, Message message) throws Exception {
        // Goes through _Filter, which uses _Selector and any destination, since only the selector
        // matters here.
        return new _Filter(QUEUE, selector)._isMatching(message);
    }

    @Test
    public void numbersCompareAsNumbersAndNegate() throws Exception {
        _Message m = new _Message();
        m.setIntProperty("i", 3);
        m.setLongProperty("l", 3L);
        m.setShortProperty("s", (short) 3);
        m.setByteProperty("b", (byte) 3);
        m.setFloatProperty("f", 2.0f);
        m.setDoubleProperty("d", 2.5);
        m.setJMSPriority(4);

        // Integer, Long, Short, Byte and Float properties against Double literals
        assertFalse(matches("i > 5", m));
        assertTrue(matches("i < 5", m));
        assertTrue(matches("i = 3", m));
        assertFalse(matches("l > 5", m));
        assertFalse(matches("s > 5", m));
        assertFalse(matches("b > 5", m));
        // Float 2.0 equals the literal 2 as a number.
        assertFalse(matches("f = 3", m));
        assertTrue(matches("f = 2", m));
        // Multiplication binds first: 3 * 2 + 1 = 7.
        assertTrue(matches("i * 2 + 1 = 7", m));

        // a decimal literal reads with a dot in a comma locale too
        assertTrue(matches("d = 2.5", m));

        // unary minus on literals, properties and headers
        assertFalse(matches("-(2 + 3) = 5", m));
        // -(2 + 3) is -5, written on the right as 0 - 5.
        assertTrue(matches("-(2 + 3) = 0 - 5", m));
        assertFalse(matches("-i > 0", m));
        assertTrue(matches("-i < 0", m));
        assertTrue(matches("-i + 3 = 0", m));
        assertFalse(matches("-JMSPriority > 0", m));
        // JMSPriority is 4, so its negation is -4.
        assertTrue(matches("-JMSPriority = 0 - 4", m));
    }

    @Test
    public void stringsHeadersAndLike() throws Exception {
        _Message m = new _TextMessage(new StringBuffer("x"));
        m.setStringProperty("s", "abc");
        m.setJMSType("car");
        m.setJMSMessageID("ID:17");
        m.setJMSCorrelationID("corr");
        m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);

        assertTrue(matches("s = 'abc'", m));
        assertFalse(matches("s = 'abd'", m));

        // string headers compare like string properties
        assertTrue(matches("JMSType = 'car'", m));
        assertFalse(matches("JMSType = 'bus'", m));
        assertTrue(matches("JMSType <> 'bus'", m));
        assertTrue(matches("JMSMessageID = 'ID:17'", m));
        assertTrue(matches("JMSCorrelationID = 'corr'", m));
        // The delivery mode compares by its name, not its number.
        assertTrue(matches("JMSDeliveryMode = 'PERSISTENT'", m));
        assertFalse(matches("JMSDeliveryMode = 'NON_PERSISTENT'", m));

        // LIKE: % any sequence, _ one character, everything else literal
        assertTrue(matches("s LIKE 'abc'", m));
        assertTrue(matches("s LIKE 'a%'", m));
        assertTrue(matches("s LIKE '%c'", m));
        assertTrue(matches("s LIKE '%b%'", m));
        assertTrue(matches("s LIKE 'a_c'", m));
        assertTrue(matches("s LIKE '%'", m));
        // '_' stands for exactly one character, so 'a_' matches no three-letter value.
        assertFalse(matches("s LIKE 'a_'", m));
        assertFalse(matches("s LIKE 'b%'", m));
        assertFalse(matches("s LIKE 'a.c'", m));
        // LIKE is case-sensitive, and '.' is a plain dot, not a wildcard.
        assertFalse(matches("s LIKE 'A%'", m));
        assertTrue(matches("JMSType LIKE 'c_r'", m));

        // NOT LIKE
        assertFalse(matches("s NOT LIKE 'a%'", m));
        assertTrue(matches("s NOT LIKE 'b%'", m));
        assertFalse(matches("JMSType NOT LIKE '%ar'", m));
    }

    @Test
    public void emptySelectorAndKeywordBoundaries() throws Exception {
        _Message m = new _Message();
        m.setStringProperty("s", "abc");
        m.setIntProperty("x", 2);

        // the empty selector means no selector
        assertTrue(matches("", m));
        // _Selector evaluates the empty selector to true on its own, without _Filter.
        assertTrue(new _Selector("")._evaluate(m));

        // a keyword needs a word boundary after it
        try {
            // A complete comparison followed by ORDER must fail to parse, not be split into OR and
            // DER.
            new _Selector("s = 'abc' ORDER = 2");
            fail("ORDER read as OR DER");
        }
        catch (InvalidSelectorException expected) {}

        try {
            new _Selector("x = 1 ANDx = 2");
            fail("ANDx read as AND x");
        }
        catch (InvalidSelectorException expected) {}

        // keywords still work next to punctuation, and names that begin with a keyword are names
        assertTrue(matches("x = 1 OR(x = 2)", m));
        assertFalse(matches("NOT(x = 2)", m));
        m.setIntProperty("ORDER", 2);
        m.setIntProperty("NOTE", 5);
        // ORDER and NOTE begin with keywords but are read as property names.
        assertTrue(matches("ORDER = 2 AND NOTE = 5", m));

        // a comparison with a missing property is unknown, and unknown is no match
        m.setStringProperty("color", "red");
        assertFalse(matches("color = 'red' AND weight > 3", m));
    }

    @Test
    public void absentPropertiesUnlikeTypesAndNot() throws Exception {
        _Message m = new _Message();
        m.setIntProperty("x", 2);
        m.setStringProperty("color", "red");

        // a comparison with an absent property is unknown, but unknown OR TRUE is TRUE
        assertTrue(matches("weight > 3 OR color = 'red'", m));
        // The order of the operands does not matter: TRUE on either side of OR wins over unknown.
        assertTrue(matches("color = 'red' OR weight > 3", m));
        // Unknown OR FALSE stays unknown, which is no match.
        assertFalse(matches("weight > 3 OR color = 'blue'", m));

        // a comparison of unlike types is false, not a failure of the whole selector
        assertTrue(matches("color > 5 OR x = 2", m));
        // color = 5 is false, not unknown, so NOT makes it true.
        assertTrue(matches("NOT color = 5", m));

        // IS NULL holds for an absent property only
        assertTrue(matches("weight IS NULL", m));
        assertFalse(matches("x IS NULL", m));

        // NOT without brackets negates the whole comparison after it
        assertFalse(matches("NOT x = 2", m));
        // NOT binds only to x = 1: (NOT x = 1) AND x = 2.
        assertTrue(matches("NOT x = 1 AND x = 2", m));
        assertTrue(matches("NOT x IS NULL", m));
    }
}
