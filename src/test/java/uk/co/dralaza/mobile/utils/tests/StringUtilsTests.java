/*
 * Checks Strings.replaceAll and Strings.split against fixed inputs. The replaceAll cases place the
 * filter at the start, middle and end, across the whole string and repeated, and use longer and
 * shorter replacements. The split cases cover single and multi-character pieces, and delimiters at
 * either end or side by side, where empty pieces must be kept.
 */
package uk.co.dralaza.mobile.utils.tests;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.utils.Strings;

public class StringUtilsTests {

    @Test
    public void replaceAllAtEnd() {
        // Arrange.
        final String originalString = "abcxyz";
        // The match starts at index 3, so "abc" is copied before the replacement and nothing
        // remains after index 6.
        final String expectedString = "abc123";

        // Act.
        final String actualString = Strings.replaceAll(originalString, "xyz", "123");

        // Assert.
        Assert.assertThat(actualString, CoreMatchers.equalTo(expectedString));
    }

    @Test
    public void replaceAllAtStart() {
        // Arrange.
        final String originalString = "abcxyz";
        // indexOf returns 0, so nothing is copied before "123", and the rest, "xyz", is appended
        // from index 3.
        final String expectedString = "123xyz";

        // Act.
        final String actualString = Strings.replaceAll(originalString, "abc", "123");

        // Assert.
        Assert.assertThat(actualString, CoreMatchers.equalTo(expectedString));
    }

    @Test
    public void replaceAllInMiddle() {
        // Arrange.
        final String originalString = "abcijkxyz";
        final String expectedString = "abc123xyz";

        // Act.
        final String actualString = Strings.replaceAll(originalString, "ijk", "123");

        // Assert.
        Assert.assertThat(actualString, CoreMatchers.equalTo(expectedString));
    }
    
    @Test
    public void replaceAllWholeString() {
        // Arrange.
        final String originalString = "abc";
        // The match covers indices 0 to 3, so both the prefix copied before it and the tail from
        // index 3 are empty.
        final String expectedString = "123";

        // Act.
        final String actualString = Strings.replaceAll(originalString, "abc", "123");

        // Assert.
        Assert.assertThat(actualString, CoreMatchers.equalTo(expectedString));
    }
    
    @Test
    public void replaceAllWholeStringMultiple() {
        // Arrange.
        final String originalString = "abcabcabc";
        // Matches at 0, 3 and 6 are each replaced, and the search resumes at index + 3, so the
        // loop ends when indexOf from 9 returns -1.
        final String expectedString = "123123123";

        // Act.
        final String actualString = Strings.replaceAll(originalString, "abc", "123");

        // Assert.
        Assert.assertThat(actualString, CoreMatchers.equalTo(expectedString));
    }

    @Test
    public void replaceAllWithLonger() {
        // Arrange.
        final String originalString = "abcijkxyz";
        // The output grows from 9 to 11 chars; the buffer size is only an initial capacity, so a
        // longer result still fits.
        final String expectedString = "abc12345xyz";

        // Act.
        final String actualString = Strings.replaceAll(originalString, "ijk", "12345");

        // Assert.
        Assert.assertThat(actualString, CoreMatchers.equalTo(expectedString));
    }

    @Test
    public void replaceAllWithShorter() {
        // Arrange.
        final String originalString = "abcijkxyz";
        // The output shrinks from 9 to 7 chars, as the three matched chars give way to one.
        final String expectedString = "abc1xyz";

        // Act.
        final String actualString = Strings.replaceAll(originalString, "ijk", "1");

        // Assert.
        Assert.assertThat(actualString, CoreMatchers.equalTo(expectedString));
    }

    @Test
    public void splitEmptyStrings() {
        // Arrange.
        final String stringToSplit = ",,";
        // Each comma closes a piece: head 0 adds substring(0,0), head 1 adds substring(1,1), and
        // the final tail substring(2,2) adds a third empty string.
        final char delimiter = ',';

        // Act.
        Vector v = Strings.split(stringToSplit, delimiter);

        // Assert.
        Assert.assertThat(v.size(), CoreMatchers.equalTo(3));
        Assert.assertThat((String) v.elementAt(0), CoreMatchers.equalTo(""));
        Assert.assertThat((String) v.elementAt(1), CoreMatchers.equalTo(""));
        Assert.assertThat((String) v.elementAt(2), CoreMatchers.equalTo(""));
    }

    @Test
    public void splitMultiCharStrings() {
        // Arrange.
        final String stringToSplit = "ab,cd,ef";
        // Pieces run from tail up to each delimiter, giving ranges (0,2), (3,5) and the final
        // (6,8).
        final char delimiter = ',';

        // Act.
        Vector v = Strings.split(stringToSplit, delimiter);

        // Assert.
        Assert.assertThat(v.size(), CoreMatchers.equalTo(3));
        Assert.assertThat((String) v.elementAt(0), CoreMatchers.equalTo("ab"));
        Assert.assertThat((String) v.elementAt(1), CoreMatchers.equalTo("cd"));
        Assert.assertThat((String) v.elementAt(2), CoreMatchers.equalTo("ef"));
    }

    @Test
    public void splitNumberOfSubstrings() {
        // Arrange.
        final String stringToSplit = "a,b,c";
        // Two delimiters give three pieces, one more than the number of commas.
        final char delimiter = ',';

        // Act.
        Vector v = Strings.split(stringToSplit, delimiter);

        // Assert.
        Assert.assertThat(v.size(), CoreMatchers.equalTo(3));
    }

    @Test
    public void splitSingleCharStrings() {
        // Arrange.
        final String stringToSplit = "a,b,c";
        final char delimiter = ',';

        // Act.
        Vector v = Strings.split(stringToSplit, delimiter);

        // Assert.
        Assert.assertThat(v.size(), CoreMatchers.equalTo(3));
        Assert.assertThat((String) v.elementAt(0), CoreMatchers.equalTo("a"));
        Assert.assertThat((String) v.elementAt(1), CoreMatchers.equalTo("b"));
        Assert.assertThat((String) v.elementAt(2), CoreMatchers.equalTo("c"));
    }

    @Test
    public void splitSplitterAtEnd() {
        // Arrange.
        final String stringToSplit = "a,b,c,";
        // The trailing comma at index 5 sets tail to 6, equal to the length, so the last piece is
        // empty.
        final char delimiter = ',';

        // Act.
        Vector v = Strings.split(stringToSplit, delimiter);

        // Assert.
        Assert.assertThat(v.size(), CoreMatchers.equalTo(4));
        Assert.assertThat((String) v.elementAt(3), CoreMatchers.equalTo(""));
    }

    @Test
    public void splitSplitterAtStart() {
        // Arrange.
        final String stringToSplit = ",a,b,c";
        // The leading comma at index 0 yields substring(0,0) ahead of "a".
        final char delimiter = ',';

        // Act.
        Vector v = Strings.split(stringToSplit, delimiter);

        // Assert.
        Assert.assertThat(v.size(), CoreMatchers.equalTo(4));
        Assert.assertThat((String) v.elementAt(0), CoreMatchers.equalTo(""));
    }

    @Test
    public void splitSplitterAtStartAndEnd() {
        // Arrange.
        final String stringToSplit = ",a,b,c,";
        final char delimiter = ',';

        // Act.
        Vector v = Strings.split(stringToSplit, delimiter);

        // Assert.
        Assert.assertThat(v.size(), CoreMatchers.equalTo(5));
        // Four commas give five pieces, with an empty piece at each end.
        Assert.assertThat((String) v.elementAt(0), CoreMatchers.equalTo(""));
        Assert.assertThat((String) v.elementAt(4), CoreMatchers.equalTo(""));
    }
}
