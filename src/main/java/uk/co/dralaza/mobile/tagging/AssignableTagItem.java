/*
 * Extends tag querying with operations to add, remove and clear an item's tags.
 */
package uk.co.dralaza.mobile.tagging;

import java.util.Enumeration;

public interface AssignableTagItem extends TagItem {

    public void addTag(Tag tag);

    public void addTags(Enumeration tagEnum);

    public void clearTags();

    public void removeTag(Tag tag);
}
