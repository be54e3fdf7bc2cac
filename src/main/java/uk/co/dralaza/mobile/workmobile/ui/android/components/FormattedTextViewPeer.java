/*
 * Shows a model's parsed HTML in a WebView inside a ComponentContainer and lets page scripts read
 * and write other form fields through a bridge object named "form". createPeer builds the view
 * once, creating and configuring the WebView on the UI thread and blocking when called from
 * another thread, then loads the content. onObservableDataChanged reloads the same model content
 * whenever the observed data changes. Links clicked in the page go to the system as view intents
 * instead of loading in place, and disposePeer only drops references so the next getContainer call
 * builds a fresh WebView.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.FormattedTextViewModel;
import uk.co.dralaza.mobile.components.JsVisibleComponent;
import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class FormattedTextViewPeer extends AndroidComponentPeer
		implements uk.co.dralaza.mobile.ui.components.FormattedTextViewPeer, ObservableDataListener
{
	private final FormattedTextViewModel model;
	private ComponentContainer container = null;
	private WebView peer = null;

	public FormattedTextViewPeer(FormattedTextViewModel model, ApplicationWrapper appWrapper)
	{
		super(appWrapper);
		this.model = model;
	}

	@Override
	@SuppressLint("NewApi")
	public void createPeer()
	{
		if (container == null)
		{
			container = new ComponentContainer();

			// A WebView must be created on the UI thread; the blocking call guarantees peer is set
			// before the decoration and add below use it.
			if (Application.getDisplayManager().isUIThread())
			{
				peer = new WebView(getActivity());
			}
			else
			{
				final Runnable task = new Runnable()
				{
					public void run()
					{
						peer = new WebView(getActivity());
					}
				};
				Application.getDisplayManager().runUITaskBlocking(task);
			}
			container.setControlDecoration(peer, R.drawable.rounded_formattedlabel);

			container.addPeerView(peer);

			// Settings, clients and the bridge are applied on the UI thread as well, and the first
			// content load comes last so the page script runs with the bridge already registered.
			final Runnable setup = new Runnable()
			{
				public void run()
				{
					final WebSettings webSettings = peer.getSettings();
					peer.setWebViewClient(new WebViewClient()
					{
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							// Returning true stops the WebView from navigating; the URL opens in
							// whatever app handles ACTION_VIEW, and if none exists the click is
							// dropped.
							try
							{
								getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
							catch (ActivityNotFoundException e)
							{
							}
							return true;
						}
					});
					peer.setWebChromeClient(new WebChromeClient());
					// Page scripts reach JsInterface as the global object "form"; only its methods
					// marked with JavascriptInterface are callable from JavaScript.
					peer.addJavascriptInterface(new JsInterface(model.getForm()), "form");
					webSettings.setDefaultTextEncodingName("UTF-8");
					webSettings.setJavaScriptEnabled(true);
					webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
					peer.setBackgroundColor(Color.TRANSPARENT);

					onObservableDataChanged(null);
				}
			};
			if (Application.getDisplayManager().isUIThread())
			{
				setup.run();
			}
			else
			{
				Application.getDisplayManager().runUITaskBlocking(setup);
			}
			onHiddenChanged(model.isHidden());
		}
	}

	public void disposePeer()
	{
		peer = null;
		container = null;
	}

	public ComponentContainer getContainer()
	{
		createPeer();
		return container;
	}

	public void onUserEditableChanged(boolean editable)
	{

	}

	/**
	 * The data argument is not read; content always comes from model.getParsedContent, so passing
	 * null, as setup does, triggers a full reload. Does nothing before createPeer or after
	 * disposePeer.
	 */
	public void onObservableDataChanged(DataType data)
	{
		if (peer != null)
		{
			final String content = model.getParsedContent();

			// Clear the cache and load an empty page before loading the new content.

			peer.clearCache(true);
			peer.loadDataWithBaseURL(null, "<html></html>", "text/html", "UTF-8", null);
			peer.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		}
	}

	/**
	 * Maps string ids from JavaScript to form components. Example: getVal("12") returns component
	 * 12's JS value, while "abc", an unknown id or a component that is not JsVisibleComponent
	 * yields null from getVal and false from setVal.
	 */
	private static final class JsInterface
	{
		private final Form form;

		public JsInterface(Form form)
		{
			this.form = form;
		}

		private ComponentModel getField(String id)
		{
			int idval;
			try
			{
				idval = Integer.parseInt(id);
			}
			catch (NumberFormatException nfe)
			{
				return null;
			}
			return form.getComponentByID(idval);
		}

		@JavascriptInterface
		public String getVal(String id)
		{
			final ComponentModel field = getField(id);
			if (field == null)
				return null;

			if (!(field instanceof JsVisibleComponent))
				return null;

			return ((JsVisibleComponent) field).getJsValue();
		}

		@JavascriptInterface
		public boolean setVal(String id, String value)
		{
			int idval;
			try
			{
				idval = Integer.parseInt(id);
			}
			catch (NumberFormatException nfe)
			{
				return false;
			}

			ComponentModel field = form.getComponentByID(idval);
			if (field == null)
				return false;

			if (!(field instanceof JsVisibleComponent))
				return false;

			// True only when the component accepts the value.
			return ((JsVisibleComponent) field).trySetValue(value);
		}
	}
}
