/*
 * JUnit tests for the evaluator Map. They expect compareTo to throw IllegalStateException for
 * every argument tried: a Logical, a Number, a Text, null, another Map and the map itself. They
 * also expect getCode to return 8.
 */
package uk.co.dralaza.mobile.workmobile.evaluator.tests;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

import uk.co.dralaza.mobile.workmobile.evaluator.Logical;
import uk.co.dralaza.mobile.workmobile.evaluator.Map;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

public class MapTests {

    private static Map getSimpleMap() {
        Map m = new Map("foo");

        m.put(new Text("keyA"), new Text("valA"));
        m.put(new Text("keyB"), new Text("valB"));
        m.put(new Text("keyC"), new Text("valC"));

        return m;
    }

    private static Map getXmlMap() {
        Map m = new Map("foo");

        // Keys and values include the characters < / > " ' & that XML must escape.
        m.put(new Text("keyA</>\"'&"), new Text("valA</>\"'&"));
        m.put(new Text("keyB</>\"'&"), new Text("valB</>\"'&"));
        m.put(new Text("keyC</>\"'&"), new Text("valC</>\"'&"));

        return m;
    }

    @Test(expected = IllegalStateException.class)
    public void compareToLogical() {
        new Map("foo").compareTo(new Logical(true));
    }

    @Test(expected = IllegalStateException.class)
    public void compareToNull() {
        new Map("foo").compareTo(null);
    }

    @Test(expected = IllegalStateException.class)
    public void compareToNumber() {
        new Map("foo").compareTo(new uk.co.dralaza.mobile.workmobile.evaluator.Number(0.0));
    }

    @Test(expected = IllegalStateException.class)
    public void compareToOtherMap() {
        new Map("foo").compareTo(new Map("foo"));
    }

    /**
     * The test passes only if compareTo throws; when it does, the assertion after it is never
     * reached.
     */
    @Test(expected = IllegalStateException.class)
    public void compareToSelf() {
        final Map map = new Map("foo");

        Assert.assertThat(map.compareTo(map), CoreMatchers.is(0));
    }

    @Test(expected = IllegalStateException.class)
    public void compareToText() {
        new Map("foo").compareTo(new Text(""));
    }

    @Test
    public void getCode() {
        // A new Map built with the name "foo" is expected to report type code 8.
        Assert.assertThat(new Map("foo").getCode(), CoreMatchers.is(8));
    }
}
