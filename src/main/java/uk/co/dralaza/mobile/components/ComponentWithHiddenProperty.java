/*
 * Interface for components with changeable visibility: a hidden flag, its expression and
 * re-evaluation, plus listeners for changes.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.components.events.HiddenStatusListener;

public interface ComponentWithHiddenProperty {
    public void addHiddenStatusListener(HiddenStatusListener listener);

    public String getHiddenExpressionString();

    public boolean isHidden();

    public void refreshHiddenExpression();

    public void removeHiddenStatusListener(HiddenStatusListener listener);

    public void setHidden(boolean hidden);
}
