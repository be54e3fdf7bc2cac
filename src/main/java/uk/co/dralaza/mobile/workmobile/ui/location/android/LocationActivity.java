/*
 * Screen that captures a GPS position and returns it to the activity that started it. It shows
 * status, latitude, longitude and accuracy rows with coloured quality markers above a GpsGraph.
 * While resumed, it observes the application's location manager and runs a timer that refreshes
 * the graph every two seconds; pausing removes both. A reported reading replaces the held one
 * unless the held one is more accurate, and is then added to the graph and shown in the rows. OK
 * returns the serialized reading under EXTRA_DATA with RESULT_OK, and Cancel returns
 * RESULT_CANCELED.
 */
package uk.co.dralaza.mobile.workmobile.ui.location.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.LocationModel;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.location.LocationObserver;
import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.WorkMobileActivity;
import uk.co.dralaza.mobile.workmobile.ui.android.CommandListener;

public class LocationActivity extends WorkMobileActivity implements CommandListener
{
	/**
	 * One table row of label, value and coloured indicator; the layout weights 3, 6 and 1 split
	 * the row width in that ratio.
	 */
	private static class InfoRow
	{
		final TableRow row;
		final TextView label;
		final TextView value;
		final View indicator;

		InfoRow(Context context, String label)
		{
			row = new TableRow(context);
			row.setGravity(Gravity.CENTER);
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			this.label = new TextView(context);
			this.label.setText(label);
			this.label.setPadding(CELL_PADDING_H, CELL_PADDING_V, CELL_PADDING_H, CELL_PADDING_V);
			this.label.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 3));
			row.addView(this.label, 0);

			value = new TextView(context);
			value.setPadding(CELL_PADDING_H, CELL_PADDING_V, CELL_PADDING_H, CELL_PADDING_V);
			value.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 6));
			row.addView(value, 1);

			// The indicator is wrapped in a RelativeLayout so the fixed 20 by 10 marker sits at
			// the right of its cell, vertically centred.
			RelativeLayout indicatorContainer = new RelativeLayout(context);
			indicatorContainer.setPadding(CELL_PADDING_H, CELL_PADDING_V, CELL_PADDING_H, CELL_PADDING_V);
			indicatorContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			indicatorContainer.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

			indicator = new View(context);
			indicator.setLayoutParams(new ViewGroup.LayoutParams(QUALITY_MARKER_W, QUALITY_MARKER_H));
			indicatorContainer.addView(indicator);
			row.addView(indicatorContainer, 2);
		}

		void clearIndicator()
		{
			indicator.setBackgroundColor(Color.TRANSPARENT);
		}

		/**
		 * Quality 0 to 4 runs from red through orange and yellow to green, so 2 gives yellow; any
		 * other value throws IllegalArgumentException.
		 */
		void setQuality(int quality)
		{
			int colour;
			switch (quality)
			{
				case 0 :
					colour = Color.rgb(255, 0, 0);
					break;

				case 1 :
					colour = Color.rgb(255, 140, 0);
					break;

				case 2 :
					colour = Color.rgb(255, 255, 0);
					break;

				case 3 :
					colour = Color.rgb(140, 255, 0);
					break;

				case 4 :
					colour = Color.rgb(0, 255, 0);
					break;

				default :
					throw new IllegalArgumentException("Unknown quality value: " + quality);
			}

			indicator.setBackgroundColor(colour);
		}
	}

	public static final int RESULT_REQUEST_CODE = 1;

	public static final String EXTRA_DATA = "uk.co.dralaza.mobile.workmobile.android.LocationActivity.data";

	private static final int CELL_PADDING_H = 4;
	private static final int CELL_PADDING_V = 1;
	private static final int QUALITY_MARKER_W = 20;
	private static final int QUALITY_MARKER_H = 10;

	/**
	 * Used both as the delay before the first graph refresh and as the period between refreshes.
	 */
	private static final int GRAPH_REFRESH_INTERVAL_MS = 2000;

	/**
	 * selected compares commands by identity against these two fields.
	 */
	private final Command okCommand = ScreenCommands.OK;
	private final Command cancelCommand = ScreenCommands.CANCEL;

	private View view;

	private InfoRow statusInfo;
	private InfoRow latitudeInfo;
	private InfoRow longitudeInfo;
	private InfoRow accuracyInfo;
	private GpsGraph graph;

	/**
	 * locating guards start and stop, so repeated resume or pause calls neither add the observer
	 * twice nor cancel a timer that is null.
	 */
	private boolean locating;

	/**
	 * Holds the best reading so far; clearLocation sets it in onCreate, before locating can start
	 * in onResume.
	 */
	private LocationInformation locationInfo;

	private Timer updateTimer;

	private void buildUI()
	{
		// The layout is inflated and the rows and graph built only once; later calls just set the
		// same view as content again.
		if (view == null)
		{
			view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.location, null);

			statusInfo = new InfoRow(this, Application.getText("APP_LOCATION_GPS_LABEL_STATUS"));
			latitudeInfo = new InfoRow(this, Application.getText("APP_LOCATION_GPS_LABEL_LATITUDE"));
			longitudeInfo = new InfoRow(this, Application.getText("APP_LOCATION_GPS_LABEL_LONGITUDE"));
			accuracyInfo = new InfoRow(this, Application.getText("APP_LOCATION_GPS_LABEL_ACCURACY"));

			TableLayout infoTable = (TableLayout) view.findViewById(R.id.location_info_table);
			infoTable.addView(statusInfo.row);
			infoTable.addView(latitudeInfo.row);
			infoTable.addView(longitudeInfo.row);
			infoTable.addView(accuracyInfo.row);

			// The graph's text is 80% of the row labels' text size.
			graph = new GpsGraph(this, statusInfo.label.getTextSize() * 0.8f);
			LinearLayout container = (LinearLayout) view.findViewById(R.id.location_graph_container);
			LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			container.addView(graph, layoutParameters);
		}

		setContentView(view);
	}

	private void clearLocation()
	{
		locationInfo = new LocationInformation();
		// A fresh reading is marked not captured, so refreshStatus shows the status and blanks the
		// coordinate rows.
		locationInfo.setStatus(LocationInformation.STATUS_NOT_CAPTURED);
		refreshStatus();
		graph.clearReadings();
	}

	private final LocationObserver locationObserver = new LocationObserver()
	{
		@Override
		public void locationChanged(LocationInformation locationInfo)
		{
			// Null readings are ignored, and a new one is kept unless isMoreAccurateThan reports
			// the held reading as better; the graph and rows get a new LocationInformation built
			// from it.
			if (locationInfo != null && !LocationActivity.this.locationInfo.isMoreAccurateThan(locationInfo))
			{
				LocationActivity.this.locationInfo = new LocationInformation(locationInfo);
				graph.addReading(LocationActivity.this.locationInfo);
				refreshStatus();
			}
		}
	};

	private void refreshStatus()
	{
		// Rows are only written once buildUI has created them.
		if (view != null)
		{
			statusInfo.value.setText(LocationModel.getStatusDescription(locationInfo));
			statusInfo.setQuality(LocationModel.getStatusQuality(locationInfo));

			// Coordinates and accuracy are shown only for a captured reading; otherwise they are
			// blanked and the accuracy marker made transparent.
			if (locationInfo.getStatus() == LocationInformation.STATUS_CAPTURED)
			{
				latitudeInfo.value.setText(LocationModel.getLatitudeString(locationInfo));
				longitudeInfo.value.setText(LocationModel.getLongitudeString(locationInfo));
				accuracyInfo.value.setText(LocationModel.getAccuracyString(locationInfo));
				accuracyInfo.setQuality(LocationModel.getAccuracyQuality(locationInfo));
			}
			else
			{
				latitudeInfo.value.setText("");
				longitudeInfo.value.setText("");
				accuracyInfo.value.setText("");
				accuracyInfo.clearIndicator();
			}
		}
	}

	private void startLocating()
	{
		if (!locating)
		{
			locating = true;

			WorkMobile.getApplication().getLocationManager().addObserver(locationObserver);

			// A new Timer is made on each start because a cancelled java.util.Timer cannot
			// schedule further tasks; the task runs on the timer's own thread.
			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					graph.update();
				}
			}, GRAPH_REFRESH_INTERVAL_MS, GRAPH_REFRESH_INTERVAL_MS);
		}
	}

	private void stopLocating()
	{
		if (locating)
		{
			locating = false;

			WorkMobile.getApplication().getLocationManager().removeObserver(locationObserver);

			// Cancelling stops further graph refreshes; the field is cleared so the next start
			// creates a fresh timer.
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		buildUI();
		setCommands(Arrays.asList(new Command[] { okCommand, cancelCommand }));
		setCommandListener(this);

		// clearLocation runs after buildUI because it writes to the rows and the graph.
		clearLocation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Readings and graph refreshes stop while the screen is paused and resume in onResume.
		stopLocating();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		startLocating();
	}

	@Override
	public void selected(Command command)
	{
		if (command == okCommand)
		{
			// Locating stops before the result is built, so no later reading can change what is
			// returned.
			stopLocating();
			Intent data = new Intent();
			data.putExtra(EXTRA_DATA, LocationModel.serializeLocation(locationInfo));
			setResult(RESULT_OK, data);
		}
		else if (command == cancelCommand)
		{
			stopLocating();
			setResult(RESULT_CANCELED);
		}
		else
			return;

		finish();
	}

}
