/*
 * Answers whether a form id is visible for a group. The shared ALL_VISIBLE instance accepts every
 * id, while any other instance checks its set of Integer form ids.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.ui.Form;

public final class GroupFormVisibilitySet
{
  public static final GroupFormVisibilitySet ALL_VISIBLE = new GroupFormVisibilitySet(null);
  private final HashSet visibleFormIdSet;

  GroupFormVisibilitySet(HashSet visibleFormIdSet)
  {
    this.visibleFormIdSet = visibleFormIdSet;
  }

  public boolean isFormVisible(int formId)
  {
    Integer formIdObj = new Integer(formId);

    // The identity test must come first, because ALL_VISIBLE holds a null set.
    return this == ALL_VISIBLE || visibleFormIdSet.contains(formIdObj);
  }

  public boolean isFormVisible(Form form)
  {
    return isFormVisible(form.getId());
  }
}
