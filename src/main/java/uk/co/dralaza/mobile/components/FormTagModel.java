package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.tagging.Tag;

/**
 * Form tag field (TypeId 24): the records of its form carry its tag while the field is not
 * hidden. Like ExplorerLabelModel it has no peer.
 */
public final class FormTagModel extends ComponentModel {
    public static final int ID = 24;

    private final Tag tag;

    public FormTagModel(ComponentDefinition definition) {
        super(definition);
        TYPE_ID = ID;
        final int tagId = definition.getInt(ComponentDefinition.DEF_TAG_ID);
        // An id outside the known tags gives no tag.
        tag = (tagId >= 0 && tagId < Tag.getCount()) ? Tag.getById(tagId) : null;
    }

    /**
     * Returns the tag, or null when the definition names none the app knows.
     */
    public Tag getTag() {
        return tag;
    }
}
