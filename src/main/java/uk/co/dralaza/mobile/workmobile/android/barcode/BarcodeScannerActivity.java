package uk.co.dralaza.mobile.workmobile.android.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import uk.co.dralaza.mobile.android.utils.CameraUtils;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.barcode.zxing.DecodingFormats;

/**
 * Scans a barcode with the camera. Preview frames are decoded with zxing, for the formats of
 * DecodingFormats, one at a time until one reads; its text is returned with RESULT_OK in the
 * EXTRA_RESULT extra, which BarCodePeer reads. Back, or a device without a camera, gives
 * RESULT_CANCELED.
 */
public class BarcodeScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	public static final String EXTRA_RESULT = "uk.co.dralaza.mobile.workmobile.android.barcode.BarcodeScannerActivity.Result";

	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder surfaceHolder;
	private boolean surfaceReady = false;
	private volatile boolean decoding = false;

	/**
	 * Gives access to the decode hints of DecodingFormats.
	 */
	private static final class Formats extends DecodingFormats
	{
		Hashtable hints()
		{
			return getHints();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Landscape keeps the preview in the sensor's own orientation, so frames need no turning.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		SurfaceView surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		reader.setHints(new Formats().hints());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		camera = CameraUtils.tryGetCamera();
		if (camera == null)
		{
			Application.log(900, "BarcodeScannerActivity found no camera to open.");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			try
			{
				camera.setParameters(parameters);
			}
			catch (RuntimeException e)
			{
				// The camera keeps its own focus mode.
			}
		}
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		if (surfaceReady)
		{
			startPreview();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview()
	{
		try
		{
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		}
		catch (IOException e)
		{
			Application.log(900, "BarcodeScannerActivity failed to start the camera preview.", e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady = true;
		if (camera != null)
		{
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceReady = false;
	}

	/**
	 * Frames that arrive while one is being decoded are skipped.
	 */
	public void onPreviewFrame(final byte[] data, Camera frameCamera)
	{
		if (decoding || data == null || previewSize == null)
		{
			return;
		}
		decoding = true;
		final int width = previewSize.width;
		final int height = previewSize.height;
		new Thread(new Runnable()
		{
			public void run()
			{
				final String text = decode(data, width, height);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						decoding = false;
						if (text != null && !isFinishing())
						{
							setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
							finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Decodes the luminance (Y) plane of a preview frame; null when no barcode reads.
	 */
	private String decode(byte[] data, int width, int height)
	{
		try
		{
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		}
		catch (ReaderException e)
		{
			return null;
		}
		catch (IllegalArgumentException e)
		{
			// The frame is smaller than the preview size.
			return null;
		}
		finally
		{
			reader.reset();
		}
	}
}
