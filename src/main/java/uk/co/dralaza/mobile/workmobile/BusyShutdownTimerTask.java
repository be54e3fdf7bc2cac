/*
 * Clears the busy dialogue once more than 1700 ms have passed since WorkMobile.busyShutdownTime;
 * otherwise it rechecks through a fresh Timer after 1500 ms. Example: at 1000 ms it reschedules,
 * and the next check near 2500 ms proceeds.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.ClassicSubformModel;
import uk.co.dralaza.mobile.ui.DisplayManager;

class BusyShutdownTimerTask extends TimerTask
{
	public void run() 
	{
		if ((Calendar.getInstance().getTime().getTime() - WorkMobile.busyShutdownTime) > 1700)
		{
			// check a couple of special cases - 1) if syncing, 2) if rendering questions or building lists, or logging in
					
			if ((DisplayManager.getInUnenabledMode() == false) && (WMSyncManager.isSyncing() == false))
			{
				if (Application.getDisplayManager().getCurrentBusyMessage() == null || 
					(Application.getDisplayManager().getCurrentBusyMessage().compareTo(ClassicSubformModel.buildingMessage) != 0 && 
					 Application.getDisplayManager().getCurrentBusyMessage().toLowerCase().indexOf("logging") == -1))
				{
					Application.getDisplayManager().clearBusyDialogue();
				}
			}
			
			// Reached whether or not the dialogue was cleared, so a dialogue kept open for
			// syncing, subform building or logging in is not rechecked.
			if (WorkMobile.busyShutdownTimer != null)
				WorkMobile.busyShutdownTimer.cancel();
			WorkMobile.busyShutdownTimer = null;

		}
		//else check again...
		else
		{
			// The previous timer is cancelled before the replacement, so only one check is
			// pending.
			if (WorkMobile.busyShutdownTimer != null)
				WorkMobile.busyShutdownTimer.cancel();
			WorkMobile.busyShutdownTimer = new Timer();
			WorkMobile.busyShutdownTimer.schedule(new BusyShutdownTimerTask(), 1500);
		}
	}
	
	

}
