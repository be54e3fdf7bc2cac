/*
 * Lets an item report whether it has a tag and enumerate its tags.
 */
package uk.co.dralaza.mobile.tagging;

import java.util.Enumeration;

public interface TagItem {

    public boolean hasTag(Tag tag);

    public Enumeration tags();
}
