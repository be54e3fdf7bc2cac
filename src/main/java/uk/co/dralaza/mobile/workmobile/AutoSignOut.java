/*
 * Signs the user out a set number of hours after sign-in, using static state shared across the
 * process. setInterval records the interval and the sign-in time, then restart either runs the
 * sign-out at once, clears the schedule for interval 0, or starts a Timer that polls every 10
 * seconds until signOutTimeMs. Run asks the listener whether closing is allowed. state stays
 * EXPIRED afterwards, so a listener set later can retry.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;

public final class AutoSignOut extends TimerTask
{
	///////////////////////////////////////////////////////////////
	// Constants
	

	private static final byte STATE_EXPIRED = 2;
	
	private static final byte STATE_RUNNING = 1;
	
	private static final byte STATE_STOPPED = 0;
		
	private static final int intervalToMs = 60 * 60000;
	
	private static final int pollInterval = 10 * 1000;
	
	///////////////////////////////////////////////////////////////
	// Class variables
	
	private static AutoSignOut instance;
	
	private static AutoSignOutListener listener;
	
	private static long signInTimeMs;
	
	private static long signOutTimeMs;
	
	private static Timer timer;
	
	private static int interval;
	
	private static byte state;
	
	///////////////////////////////////////////////////////////////
	// constructors
	
	private AutoSignOut()
	{
		
	}

	///////////////////////////////////////////////////////////////
	// Class methods
	
	public static void Cancel()
	{
		if(instance != null)
		{
			instance.cancel();
			instance = null;
		}
		
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		state = STATE_STOPPED;
	}
	
	public static void Run()
	{
		Application.log(1000, "Attempting auto-sign out");
		
		try
		{			
			state = STATE_RUNNING;
			
			if(listener != null && listener.canBeClosed())
			{
				listener.onAutoSignOutLimitReached();
			}
			else
			{
				Application.log(1000, "Auto sign-out prevented");
				return;
			}
		}
		finally
		{
			state = STATE_EXPIRED;
		}
	}
	
	///////////////////////////////////////////////////////////////
	// Implementation detail
	
	private static long addInterval(long value, int interval)
	{
		// Widened to long before multiplying, because 600 hours × 3,600,000 ms exceeds the int
		// range; 8 hours adds 28,800,000 ms.
		return value + ((long) interval * intervalToMs);
	}
	
	private static void restart(long now)
	{
		if(instance != null)
		{
			instance.cancel();
		}

		if(interval != 0)
		{
			signOutTimeMs = addInterval(signInTimeMs, interval);
			
			// Happens when the interval shrinks without a reset: signed in at 09:00 with 8, then
			// changed to 2 at 12:00, so the sign-out runs now.
			if(signOutTimeMs <= now)
			{
				Run();
			}
			else
			{				
				state = STATE_STOPPED;
				
				if(timer != null) 
				{
					timer.cancel();
				}
				
				timer = new Timer();	
							
				instance = new AutoSignOut();
				timer.scheduleAtFixedRate(instance, pollInterval, pollInterval);
				
				Application.log(1000, "Auto-sign out scheduled at " + new Date(signOutTimeMs).toString());
			}			
		}
		else
		{
			instance = null;
			
			if(timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
	}
	
	///////////////////////////////////////////////////////////////
	// Interface methods
	
	public static void setAutoSignOutListener(AutoSignOutListener _listener)
	{
		listener = _listener;
		
		if(listener != null && state == STATE_EXPIRED)
		{
			Run();
		}
	}
	
	public static void setInterval(int interval, boolean resetSignInTime)
	{
		long now = System.currentTimeMillis();
						
		if(resetSignInTime)
		{
			AutoSignOut.interval = interval;
			signInTimeMs = now;
		}
		else
		{
			// Without a reset the original sign-in time is kept, so only a changed interval needs
			// a restart.
			if(AutoSignOut.interval == interval)
			{
				//no action required
				return;
			}
			
			AutoSignOut.interval = interval;
		}
		
		restart(now);
	}
	
	///////////////////////////////////////////////////////////////
	// TimerTask overrides
	
	public boolean cancel()
	{
		// Only the current task resets the state, and not while Run is consulting the listener.
		if(state != STATE_RUNNING && this == instance)
		{
			state = STATE_STOPPED;
		}
		
		return super.cancel();
	}
	
	public void run()
	{
		long now = System.currentTimeMillis();
		
		if(now >= signOutTimeMs)
		{
			// The timer is dropped before Run, so polling stops even if the listener blocks the
			// sign-out.
			timer.cancel();
			timer = null;
			Run();
		}
	}
}
