/*
 * Shows a subform button whose image and "(n)" count come from the model, and opens the subform
 * when tapped. getContainer builds the views once through createPeer, and disposePeer drops them.
 * Each tap blocks command actions for 1.5 seconds and hides the keyboard. While a move to the next
 * screen is under way, the tap is replayed on the UI handler every second, starting after two
 * seconds, until a replay finds the move over. The fields building, holding and holdTimer carry
 * that state between taps and replays.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.ClassicSubformModel;
import uk.co.dralaza.mobile.workmobile.ui.android.DisplayManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.WorkMobileActivity;
import uk.co.dralaza.mobile.workmobile.ui.android.FancyImageButton;

public final class ClassicSubformPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.ClassicSubformPeer {
	private final ClassicSubformModel model;
	public FancyImageButton peer;
	private ComponentContainer container;
	boolean building=false;
	boolean holding=false;
	Timer holdTimer=null;

	public ClassicSubformPeer(final ClassicSubformModel model,final ApplicationWrapper applicationWrapper) {
		super(applicationWrapper);
		this.model=model;
	}

	/**
	 * Flattens a view tree so onClick can test whether the button is on the current screen by
	 * identity. A leaf returns itself. A group adds itself before each child's subtree, so it can
	 * appear more than once. A group with no children returns an empty list.
	 */
	private Vector<View> getAllChildren(View v) {		
		if(!(v instanceof ViewGroup)) {
			Vector<View> viewArrayList= new Vector<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}
		Vector<View> result = new Vector<View>();
		ViewGroup vg=(ViewGroup)v;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			Vector<View> viewArrayList= new Vector<View>();
			viewArrayList.add(v);
			viewArrayList.addAll(getAllChildren(child));
			result.addAll(viewArrayList);
		}
		return result;
	}

	/**
	 * Builds the views only while container is null, so repeated getContainer calls reuse them.
	 */
	public void createPeer() {
		if(null==container) {
			container=new ComponentContainer(model.getCaption());

			peer=new FancyImageButton(getActivity());

			if(model.getSubFormsCount() > 0) 
				peer.setText("(" + model.getSubFormsCount() + ")");

			peer.setOnClickListener(new PeerListener());
			// With no subform available the button is made unclickable.
			if(!model.isSubformAvailable())
				peer.setClickable(false);
			container.addPeerView(peer);

			container.setControlDecoration(peer,R.drawable.rounded_button);

			onHiddenChanged(model.isHidden());
			onButtonTextChanged(model.getButtonText());

			// applyDimension scales dp by screen density, so at density 2.0 the height cap is
			// 120px and the padding 20px.
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

			int picSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, metrics);
			int picPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);

			peer.setPadding(picPadding,picPadding,picPadding,picPadding);
			peer.setAdjustViewBounds(true);
			peer.setMaxHeight(picSize);
		}
	}

	/**
	 * Clearing peer makes onButtonTextChanged a no-op until createPeer rebuilds the views.
	 */
	public void disposePeer() {
		peer = null;
		container=null;

		// Allow moving to the next screen again after a short delay
		final Runnable r = new Runnable()
		{
			public void run() 
			{
				WorkMobile.setMoveToNextScreenStarted(false); 
			}
		};
		// The two-second delay runs on the activity handler, so the flag is cleared on that
		// thread.
		WorkMobileActivity.handler.postDelayed(r, 2000);
	}

	public ComponentContainer getContainer() {
		createPeer();
		return container;
	}

	@Override
	public void onButtonTextChanged(String buttonText) {
		// Picks the image from model.hasSubforms and ignores the buttonText argument.
		if(null!=peer) {	
			
			if (model.hasSubforms())
			{
				peer.setImageResource(R.drawable.active_subform_button_selector);	
				
				// Subforms count on top of image
				peer.setText("(" + model.getSubFormsCount() + ")");
			}
			else
			{
				peer.setImageResource(R.drawable.subform_button_selector);
			}
			
		}
	}

	public void onUserEditableChanged(boolean userEditable) {}

	public void onRequiredChanged(boolean required) {
		if(null!=container) container.setCaption(model.getCaption());
	}		

	class PeerListener implements View.OnClickListener {	
		public void onClick(final View v) {	

			// Disable actions on Peer clicks by spamming for 1.5 seconds
			WorkMobile.setBlockCommandActions(true);
			WorkMobile.setBlockThreadBusyKill(false);	
			DisplayManager.setBlockKeyboardKill(false);
			DisplayManager.setUltimateBlockKeyboard(false);
			try
			{
				((InputMethodManager)ApplicationWrapper.instance.getMainActivity().getSystemService("input_method"))
						.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
			}
			catch(Throwable t)
			{}
			final TimerTask unblockAction = new TimerTask() 
			{
				public void run() 
				{
					WorkMobile.setBlockCommandActions(false);
				}
			};
			Application.getDisplayManager().startTimer(unblockAction, 1500);

			// No move in progress: cancel any pending replays and handle the tap now.
			if(!WorkMobile.hasMoveToNextScreenStarted())
			{
				holding=false;
				if(null!=holdTimer) holdTimer.cancel();


				try {
					// Explore all peer children to know if this one is on the current form
					View peerTest=(View)(Application.getDisplayManager().getScreen().getPeer());					
					Vector<View> controls = getAllChildren(peerTest);
					boolean concerned=false;
					for(int i=0;i<controls.size();i++)
						if(controls.elementAt(i)==peer) concerned=true;
					
					// Making the button briefly focusable in touch mode lets requestFocus move
					// focus onto it, then the normal touch behaviour is restored.
					if(null!=peer)
					{
						peer.setFocusableInTouchMode(true);
						peer.requestFocus();
						peer.setFocusableInTouchMode(false);
					}

					// The tap only acts if the button is on the current screen, and building stops
					// a second build from starting while onButtonTriggered runs; the catch resets
					// building if it throws.
					if(concerned && !building)
					{							
						Application.getDisplayManager().showBusy(ClassicSubformModel.buildingMessage);							
						holding=false;
						building=true;						
						model.onButtonTriggered();							
						building=false;
					}
				} catch (Exception e) {
					building=false;
				}
			}
			else if(!holding)
			{
				// Retry the click every second, after a 2 second delay, while the move to the next screen is in progress
				holding=true;
				WorkMobile.setBlockThreadBusyKill(true);
				Application.getDisplayManager().showBusy(ClassicSubformModel.buildingMessage);				

				final TimerTask holdAction = new TimerTask() 
				{     	    	       
					public void run() 
					{	
						final View view = v;
						DisplayManager.getHandler().post(new Runnable() {     
							public void run() 
							{
								try
								{
									// The replay calls onClick again on the handler thread; once
									// the move has ended it takes the first branch, which cancels
									// this timer.
									onClick(view);				
								}
								catch(Throwable t)
								{									
								}		     	            	    	
							}
						});
					}
				};


				holdTimer = new Timer();					
				holdTimer.schedule(holdAction, 2000, 1000);
			}			

		} 
	}

}
