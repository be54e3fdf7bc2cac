/*
 * Android splash screen showing one image view whose bitmap is resized to the device width.
 * prepare builds the view once and loads the image. setImage records a drawable name and reloads
 * only while a view exists. unprepare drops the view so that the next prepare rebuilds it with the
 * latest name. Taps on the image increase WorkMobile.countSplashTaps.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.WorkMobileActivity;

public class SplashScreen extends uk.co.dralaza.mobile.ui.SplashScreen {
	private final ApplicationWrapper app;
	private String imageName;
	private SplashCanvas peer;
	
	private static class SplashCanvas extends ImageView {
		public SplashCanvas(Context context) {
			super(context);
			super.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			// CENTER shows the pre-scaled bitmap at its own pixel size, so the resizing in
			// loadImage decides what is visible.
			super.setScaleType(ScaleType.CENTER);
		}
	}
	
	public SplashScreen(ApplicationWrapper app) {
		this.app = app;
	}
	
	private void loadImage() {		
		// A null name, or one with no matching drawable in the package, gives 0, which falls back
		// to R.drawable.splash.
		int resId = this.imageName == null ? 0 : this.app.getMainActivity().getResources().getIdentifier(this.imageName, "drawable", this.app.getMainActivity().getPackageName());
		Bitmap bitmapOrg = BitmapFactory.decodeResource(this.app.getMainActivity().getResources(),resId != 0 ? resId : R.drawable.splash);
		
		DisplayMetrics dm = new DisplayMetrics();
		
		WorkMobileActivity activity = this.app.getMainActivity();
		
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// the splash image takes four fifths of the screen width
		int newWidth = dm.widthPixels * 4  / 5;

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		// Height keeps the aspect ratio: on a 1080 pixel wide screen the new width is 864, so a
		// 400 by 200 bitmap becomes 864 by 432.
		double newHeight = (double)height * ((double)newWidth / (double)width);
		
		Bitmap  bitmap = Bitmap.createScaledBitmap(bitmapOrg, newWidth, (int)newHeight, true);	
        
        this.peer.setImageBitmap(bitmap);
	}
	
	public Object getPeer() { return this.peer; }
	
	public void prepare() {
		if(this.peer != null) return;
		this.peer = new SplashCanvas(app.getMainActivity());
		this.loadImage();
		
		peer.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				WorkMobile.countSplashTaps++;
			}
		});
		
	}

	public void setImage(String imageName) {
		this.imageName=imageName;
		if(this.peer != null) {		
			this.loadImage();
		}
	}

	public void unprepare() {
		this.peer = null;
	}
}
