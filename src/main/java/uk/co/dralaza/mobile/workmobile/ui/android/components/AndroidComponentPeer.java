/*
 * Base for Android component peers. Each subclass supplies a ComponentContainer, an inflated
 * form_item layout holding a caption TextView and a ViewGroup for the control itself. This class
 * adds that container to a parent, hides it, and sets caption and error text. Most view changes
 * check whether they run on the UI thread: if so they act directly, and if not they wrap the
 * change in a Runnable for runUITaskBlocking, so the caller waits. A caption ending in '*' is
 * drawn with a styled "required" line.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;

public abstract class AndroidComponentPeer implements ComponentPeer 
{

	/**
	 * In dp; applied as the container's top margin only when the caption is visible.
	 */
	protected int captionSpacing = 15;
	
	private final ApplicationWrapper appWrapper;
	
	public AndroidComponentPeer(ApplicationWrapper appWrapper)
	{
		this.appWrapper = appWrapper;
	}
	
	/**
	 * On the UI thread the container gets full width, content height and a top margin of
	 * captionSpacing times the screen density, so 15 at density 2.0 gives 30 px. On the other path
	 * the container is added with no params of its own. In both paths a NullPointerException, such
	 * as getContainer returning null, is caught and the add is skipped.
	 */
	public final void addTo(final ViewGroup parent) 
	{
			if (Application.getDisplayManager().isUIThread())
			{				
				try {
						View container = getContainer().mainContainer;
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						float scale = getActivity().getResources().getDisplayMetrics().density;
						
						int topMargin = 0;
						
						if (getContainer().isHasVisibleCaption())
						{
							topMargin = (int)(captionSpacing * scale);
						}
						
						// Only the top margin is set; the other margins keep the new params'
						// values.
						params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);

						container.setLayoutParams(params);

						parent.addView(container);
				} catch (NullPointerException e) {							
				}
			}
			else
			{
				Runnable task = new Runnable()
				{
					@Override
					public void	run() 
					{
						try {
							parent.addView(getContainer().mainContainer);
						} catch (NullPointerException e) {
						}
					}
				};
				
				Application.getDisplayManager().runUITaskBlocking(task);
			}
	}
	
	protected ApplicationWrapper getAppWrapper()
	{
		return appWrapper;
	}
	
	protected Activity getActivity()
	{
		return appWrapper.getMainActivity();
	}

	/**
	 * May return null; onHiddenChanged and addTo both handle that case.
	 */
	protected abstract ComponentContainer getContainer();
	
	@Override
	public void onHiddenChanged(boolean hidden) 
	{
		ComponentContainer container = getContainer(); 

		if (container != null)
		{
			container.setHidden(hidden);
		}
	}

	/**
	 * Owns the inflated form_item view and its caption and peer child views for a single
	 * component.
	 */
	protected class ComponentContainer {

		private final View mainContainer;
		private final TextView caption;
		private final ViewGroup peerContainer;
		
		private boolean hasVisibleCaption = true;
		
		public ComponentContainer() {
			this("", false);
		}	
		
		public ComponentContainer(String caption) {
			this(caption, false);
		}
		
		/**
		 * caption must not be null because its length is read. Inflating with a null root drops
		 * the layout file's own layout params, which is why addTo sets them. noVertPadding sets
		 * the top and bottom padding to zero and keeps the side padding.
		 */
		public ComponentContainer(String caption, boolean noVertPadding) {

			LayoutInflater layoutInflater = (LayoutInflater) appWrapper.getMainActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			hasVisibleCaption = caption.length() > 0;
			
			mainContainer = layoutInflater.inflate(R.layout.form_item, null);

			this.caption = (TextView) mainContainer.findViewById(R.id.form_item_caption);
			
			this.caption.setTypeface(null, Typeface.NORMAL);
			this.caption.setTextColor(Color.BLACK);
			
			this.peerContainer = (ViewGroup) mainContainer.findViewById(R.id.form_item_peer_container);

			if (noVertPadding)
			{
				mainContainer.setPadding(mainContainer.getPaddingLeft(), 0, mainContainer.getPaddingRight(), 0);
			}
			
			// setCaption sets hasVisibleCaption again and updates the TextView on the right
			// thread.
			setCaption(caption);
		}

		public void addPeerView(final View v) 
		{
			if (Application.getDisplayManager() .isUIThread())
			{
				peerContainer.addView(v);
			} 
			else 
			{
				Runnable task = new Runnable() {
					@Override
					public void run() {
						peerContainer.addView(v);
					}
				};
		
				Application.getDisplayManager().runUITaskBlocking(task);
			}
		}

		public ViewGroup getPeerContainer() {
			return peerContainer;
		}
		
		public boolean isHasVisibleCaption() {
			return hasVisibleCaption;
		}

		/**
		 * Only hides the view; hasVisibleCaption is unchanged, so addTo still adds the caption top
		 * margin.
		 */
		public void removeCaption() 
		{
			if (Application.getDisplayManager().isUIThread())
			{
				caption.setVisibility(View.GONE);
			}
			else
			{
				Runnable task = new Runnable(){
					@Override
					public void run() 
					{
						caption.setVisibility(View.GONE);
					}
				};
				
				Application.getDisplayManager().runUITaskBlocking(task);
			}
		}
	
		public void removePeerView(final View v) 
		{
			if (Application.getDisplayManager() .isUIThread())
			{
				peerContainer.removeView(v);
			}
			else
			{
				Runnable task = new Runnable() 
				{
					@Override
					public void run() 
					{
						peerContainer.removeView(v);
					}
				};
				
				Application.getDisplayManager().runUITaskBlocking(task);
			}
		}

		/**
		 * The "required" span starts at the original caption length. Removing '*' and adding '\n'
		 * leave the prefix the same length, so that index falls just after the newline. Example:
		 * "Name*" becomes "Name\nrequired" (13 chars) and is styled from 5 to 13, which covers
		 * "required".
		 */
		public void setCaption(String caption) {

			hasVisibleCaption = caption.length() > 0;
		
			final SpannableString styledText ;
			if (caption.endsWith("*"))
			{
				String finalCaption = caption.substring(0,caption.length()-1).concat("\nrequired");
				styledText  = new SpannableString(finalCaption);
				styledText.setSpan(new TextAppearanceSpan(appWrapper.getApplication(), R.style.WorkMobileText_RequiredTextColor),caption.length(),styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
				styledText  = new SpannableString(caption);
			
			if (Application.getDisplayManager().isUIThread())
			{
				if (caption.length() > 0)
				{
					this.caption.setText(styledText);
					this.caption.setVisibility(View.VISIBLE);
				}
				else
				{
					this.caption.setVisibility(View.GONE);
				}
			}
			else
			{
				Application.getDisplayManager().runUITaskBlocking(new Runnable()
				{

				    @Override
				    public void run()
				    {
				        if (caption != null && caption.length() > 0)
						{
							ComponentContainer.this.caption.setText(styledText);
							ComponentContainer.this.caption.setVisibility(View.VISIBLE);
						}
						else
						{	
							ComponentContainer.this.caption.setVisibility(View.GONE);
						}
				    }
				});
			}
		}
		/**
		 * setBackground exists from API 16; older versions fall back to setBackgroundDrawable. The
		 * resource must be a GradientDrawable or the cast fails.
		 */
		@SuppressLint("NewApi")
		public void setControlDecoration(View controlView, int shapeId) {
			
			GradientDrawable shape = (GradientDrawable) appWrapper.getApplication().getResources().getDrawable(shapeId);
			
			int sdkInt = Build.VERSION.SDK_INT;
			if (sdkInt >= 16)
			{
				controlView.setBackground(shape);
			}
			else
			{
				controlView.setBackgroundDrawable(shape);
			}
		}

		/**
		 * A null errorText clears the caption's error indicator.
		 */
		public void setErrorText(final String errorText) 
		{
			if (Application.getDisplayManager().isUIThread())
			{
				if (errorText != null) {
					caption.setError(errorText);
				} else {
					caption.setError(null);
				}
			}
			else
			{
				Application.getDisplayManager().runUITaskBlocking(new Runnable()
				{
				    @Override
				    public void run()
				    {
						if (errorText != null) {
							ComponentContainer.this.caption.setError(errorText);
						} else {
							ComponentContainer.this.caption.setError(null);
						}				           
				    }
				});
			}			
		}

		/**
		 * GONE takes the whole container, caption included, out of the layout rather than just
		 * making it invisible.
		 */
		public void setHidden(boolean hidden) 
		{
			mainContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
			
			if (caption != null)	caption.setTypeface(null,Typeface.NORMAL);
		}
	}

}
