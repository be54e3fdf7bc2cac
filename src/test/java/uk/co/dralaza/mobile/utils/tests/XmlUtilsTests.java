/*
 * Checks that Utils.encode turns <, >, &, double quotes and single quotes into the five standard
 * XML entities, and that Utils.unencode reverses this while leaving plain text unchanged.
 */
package uk.co.dralaza.mobile.utils.tests;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

import uk.co.dralaza.mobile.xml.Utils;

public class XmlUtilsTests {
    private static final String UNESCAPED = "<e a1=\"v1\" a2=\"&\" a3=\"'\" a4='\"'/>";

    /**
     * The expected encoding of UNESCAPED, with &amp; where the source held a bare ampersand.
     */
    private static final String ESCAPED = "&lt;e a1=&quot;v1&quot; a2=&quot;&amp;&quot; a3=&quot;&apos;&quot; a4=&apos;&quot;&apos;/&gt;";

    /**
     * ESCAPED holds no <, > or quote characters, so only its ampersands are encoded again.
     */
    @Test
    public void escapeEscaped() {
        // Act.
        final String actual = Utils.encode(ESCAPED);

        // Assert.
        Assert.assertThat("Escaping an escaped string should escape the ampersands again.", actual, CoreMatchers.equalTo("&amp;lt;e a1=&amp;quot;v1&amp;quot; a2=&amp;quot;&amp;amp;&amp;quot; a3=&amp;quot;&amp;apos;&amp;quot; a4=&amp;apos;&amp;quot;&amp;apos;/&amp;gt;"));
    }

    @Test
    public void escapeUnescaped() {
        // Act.
        final String actual = Utils.encode(UNESCAPED);

        // Assert.
        Assert.assertThat(actual, CoreMatchers.equalTo(ESCAPED));
    }

    /**
     * UNESCAPED holds a bare & but no entity, so unencode must return it as it is.
     */
    @Test
    public void unescapeEscaped() {
        // Act.
        final String actual = Utils.unencode(UNESCAPED);

        // Assert.
        Assert.assertThat(actual, CoreMatchers.equalTo(UNESCAPED));
    }

    @Test
    public void unescapeUnescaped() {
        // Act.
        final String actual = Utils.unencode(ESCAPED);

        // Assert.
        Assert.assertThat(actual, CoreMatchers.equalTo(UNESCAPED));
    }
}
