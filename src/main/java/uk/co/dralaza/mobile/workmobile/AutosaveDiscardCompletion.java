/*
 * Once the discard thread finishes, switches the manager to the screen state that the task stored
 * in the shared result.
 */
package uk.co.dralaza.mobile.workmobile;

class AutosaveDiscardCompletion implements WorkMobile.RunInThreadAndWaitObserver
{
    final AutosaveConfirmListener owner;
    
    AutosaveDiscardCompletion(AutosaveConfirmListener o)
    {
        owner = o;
    }
    
    public void threadCompleted()
    {
        owner.manager.setScreen(owner.result.intWrapper);
    }
}
