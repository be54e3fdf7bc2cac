package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Stack;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.InlineSubformModel;
import uk.co.dralaza.mobile.components.PageBreakModel;
import uk.co.dralaza.mobile.components.PageBreakingComponent;

/**
 * A helper class that encapsulates all of the knowledge for paging through a form's contents.
 */
public final class PagingHelper {

    /**
     * A class used internally to store information.
     */
    private static class PagingInfo {
        /**
         * startIndex is inclusive and endIndex exclusive over the component list.
         * previousComponent is null on the first page, and nextComponent is null on the last.
         */
        int startIndex, endIndex;
        PageBreakingComponent previousComponent, nextComponent;
    }

    /** The index of the current page. */
    private int currentPage;
    
    /** The list of <code>PagingInfo</code> objects for the pages of this paging helper. */
    private final Vector pages = new Vector();
    
    /** The history stack. */
    private final Stack historyStack = new Stack();

    /**
     * Constructs an instance of this class that takes a list of <i>model</i> components
     * and uses them create information that allows this paging helper to handle paging.
     * 
     * @param components the list of components that represent the model's contents.
     */
    public PagingHelper(Vector components) {
    
        // Add the initial page element.
        PagingInfo pagingInfo = new PagingInfo();
        // There is always at least one page; an empty list gives a single page covering [0, 0).
        this.pages.addElement(pagingInfo);
        
        for (int i = 0; i < components.size(); ++i) {
            Object uiComponent = components.elementAt(i);
            if (uiComponent != null && uiComponent instanceof PageBreakingComponent) {
                PageBreakingComponent pageBreakingComp = (PageBreakingComponent) uiComponent;
                
                // Add the page-breaking component.
                pagingInfo.nextComponent = pageBreakingComp;
                // The break component is excluded from this page. For an ordinary break, the next
                // page starts at i + 1, so the break belongs to no page.
                pagingInfo.endIndex = i;
                
                // Add a new entry for the next page.
                pagingInfo = new PagingInfo();
                this.pages.addElement(pagingInfo);
                // Use the same pageBreakingComp for previousComponent
                pagingInfo.previousComponent = pageBreakingComp;

                if (pageBreakingComp instanceof InlineSubformModel) {

                    // For [A, S, B] with S an inline subform, the pages are [0,1), then an empty
                    // [1,1) with S as both bounds, then [2,3). For [A, S, T] with T a break, S
                    // gets its own page [1,2).
                    pagingInfo.startIndex = i;
                    
                    // If next one is also a page-breaking component, consider the next card to be empty.
                    int nextItemIndex = i + 1;
                    // At the last index there is no following component, which counts as not being
                    // a break.
                    Object nextNextUIComponent = nextItemIndex < components.size() ? components.elementAt(nextItemIndex) : null;
                    if (nextNextUIComponent != null && nextNextUIComponent instanceof PageBreakingComponent) {
                        // Do nothing.
                    } else {
                        // End current card.
                        pagingInfo.nextComponent = pageBreakingComp;
                        pagingInfo.endIndex = i;
                                                
                        // Start new card.
                        pagingInfo = new PagingInfo();
                        this.pages.addElement(pagingInfo);
                        pagingInfo.previousComponent = pageBreakingComp;
                        pagingInfo.startIndex = nextItemIndex;
                    }
                    
                } else {
                    pagingInfo.startIndex = i + 1;
                }
            }
        }
        
        // The last page runs to the end of the list. A list that ends in a break gives an empty
        // last page [size, size).
        pagingInfo.endIndex = components.size(); // For the final page.
    }

    /**
     * @param idx The page index to bound.
     * @return the page index clamped to the range of existing pages. 
     */
    private int boundPageIdx(final int idx) {
        // With 3 pages, 5 becomes 2 and -1 becomes 0.
        return Math.max(Math.min(idx, this.pages.size() - 1), 0);
    }
    
    /**
     * @param idx The index of the page that the page info is retrieved from.
     * @return view information for a a given page.
     */
    private PagingInfo getPageInfo(int idx) {
        return (PagingInfo) this.pages.elementAt(idx);
    }
    
    /**
     * @param pagebreakmodel Page break model passed in from Form.
     * @return target page number, or <code>-1</code> if it couldn't be found.
     */
    private int getTargetPageNumber(PageBreakModel pagebreakmodel) {
        // Compared with each page's previous break by undecorated caption; the first match wins.
        String targetStep = pagebreakmodel.getTarget();
        
        // iterate the pages to get target page
        for (int i = 0; i < this.pages.size(); ++i) {
            // check previous component for target match
            PageBreakingComponent page = ((PagingInfo) this.pages.elementAt(i)).previousComponent;
            if (page != null) {
                String undecStepText = page.getUndecoratedCaption();
                if (undecStepText != null && undecStepText.equals(targetStep)) {
                    // found target page
                    return i;
                }
            }
        }
        Application.log(900, "Couldn't find target page for pagebreak: " + pagebreakmodel.getId(), null);
        return -1;
    }
        
    /**
     * Internal for paging forward.
     */
    private void pageForwardIntl() {
        // May point past the last page. boundPageIdx clamps it, so paging forward on the last page
        // stays put.
        int pageToGoto = this.currentPage + 1; // the page to goto is normal.
        
        // Get next component in current page.
        PageBreakingComponent breakingComp = getBreakingComponentNext();
        
        // Check if 'next' is pagebreak model with forced skip
        if (breakingComp != null 
            && breakingComp instanceof PageBreakModel
            && ((PageBreakModel) breakingComp).isSkipActive()) {
            
            // get target page
            pageToGoto = getTargetPageNumber((PageBreakModel) breakingComp);
            
            // An unfound target, already logged, falls back to the next page.
            if (pageToGoto == -1) {
                // default to normal behaviour of next page
                pageToGoto = this.currentPage + 1;
            }
        }
       
        // Page forward.
        this.currentPage = boundPageIdx(pageToGoto);
        
        // If we're going into an empty page that sits between two different page breaks,
        // keep going forward.
        final PagingInfo pagingInfo = getPageInfo(this.currentPage);
        // Skips empty pages bounded by two different breaks. An inline subform's own empty page
        // has the same component as both bounds, so it is shown. Recursion stops at the last page
        // because its nextComponent is null.
        if (pagingInfo != null
        && pagingInfo.startIndex == pagingInfo.endIndex
        && pagingInfo.previousComponent != pagingInfo.nextComponent
        && pagingInfo.nextComponent instanceof PageBreakingComponent) {
            // Pages skipped here are not pushed onto the history, so pageBackward returns to the
            // page before the forward step.
            pageForwardIntl();
        }
    }

    /**
     * Returns the component (if any) that defines the next page break.
     * 
     * @return the component (if any)that defines the next page break.
     */
    public PageBreakingComponent getBreakingComponentNext() {
        return getPageInfo(this.currentPage).nextComponent;
    }
    
    /**
     * Returns the component (if any) that defines the previous page break.
     * 
     * @return the component (if any)that defines the previous page break.
     */
    public PageBreakingComponent getBreakingComponentPrevious() {
        return getPageInfo(this.currentPage).previousComponent;
    }

    /**
     * @return index of the current page.
     */
    public int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Returns the end index for components on the current page. The component at PageComponentEndIndex
     * will not be included in the current page, its usually a page breaking component hence it will
     * be rendered on the next page if there are components.
     * 
     * @return the ending components index of the page.
     */
    public int getPageComponentEndIndex() {
        return getPageInfo(this.currentPage).endIndex;
    }
    
    /**
     * Returns the starting index for components on the current page.
     * 
     * @return the starting components index of the page.
     */
    public int getPageComponentStartIndex() {
        return getPageInfo(this.currentPage).startIndex;
    }
    
    /**
     * @return whether or not this paging helper represents a multi-page form.
     */
    public boolean isMultiPageForm() {
        // True as soon as the list contains any page-breaking component.
        return (this.pages.size() > 1);
    }
    
    /**
     * Returns whether or not the current site of the form corresponds to the first page.
     * 
     * @return whether or not the current site of the form corresponds to the first page.
     */
    public boolean isOnFirstPage() {
        return this.currentPage == 0;
    }

    /**
     * Returns whether or not the current site of the form corresponds to the last page.
     * 
     * @return whether or not the current site of the form corresponds to the last page.
     */
    public boolean isOnLastPage() {
        return (this.currentPage + 1) == this.pages.size();
    }
    
    /**
     * View another page in this paged helper.
     *
     * @param idx the index of the page to jump to.
     */
    public void jumpToPage(int idx) {
        // Pushed even when idx equals the current page, so pageBackward then stays on it.
        this.historyStack.push(new Integer(this.currentPage)); // save path
        this.currentPage = boundPageIdx(idx);
    }
      
    /**
     * Page backward.
     */
    public void pageBackward() {
        // Needs an earlier pageForward or jumpToPage since construction or setToFirstPage. The
        // popped value is used without clamping.
        this.currentPage = ((Integer) this.historyStack.pop()).intValue();
    }

    /**
     * Page forward.
     */
    public void pageForward() {
        this.historyStack.push(new Integer(this.currentPage)); // save path
        
        pageForwardIntl();
    }    
       
    /**
     * Sets this paging helper to its initial state by emptying the history stack and resetting the page counter.
     */
    public void setToFirstPage() {
        // Clears history so pageBackward cannot return past the reset.
        this.historyStack.removeAllElements();
        this.currentPage = 0;
    }
    
}
