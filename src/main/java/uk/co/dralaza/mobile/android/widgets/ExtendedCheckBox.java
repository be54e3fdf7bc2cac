package uk.co.dralaza.mobile.android.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import androidx.core.widget.CompoundButtonCompat;

public class ExtendedCheckBox extends CheckBox {

	public static final int STATE_UNCHECKED = 0;
	public static final int STATE_CHECKED = 1;
	public static final int STATE_INDETERMINATE = 2;

	private int state;
	/**
	 * Built from this box's own background when it is a StateListDrawable.
	 */
	private Drawable checkDrawable;
	/** The button drawable shown while the box is checked or unchecked. */
	private Drawable buttonDrawable;

	public ExtendedCheckBox(Context context) {
		super(context);
		init();
	}

	public ExtendedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExtendedCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// While this box has shown no StateListDrawable background, this stays null and init
		// retries on each setState.
		if (checkDrawable != null) {
			return;
		}
		Drawable base = this.getBackground();
		if (base instanceof StateListDrawable) {
			StateListDrawable stateListDrawable = (StateListDrawable) base;

			// save current state
			int[] currentState = stateListDrawable.getState();

			// Get the selected/enabled drawable, and copy it to get fully mutable state
			stateListDrawable.setState(ENABLED_SELECTED_STATE_SET);
			// newDrawable gives a separate instance, so setting alpha to 64 out of 255 does not
			// dim the background itself.
			checkDrawable = stateListDrawable.getConstantState().newDrawable();
			checkDrawable.setAlpha(64);

			// restore original state
			stateListDrawable.setState(currentState);
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * Only STATE_CHECKED counts as checked. The indeterminate state reports false.
	 */
	public boolean isChecked() {
		return state == STATE_CHECKED;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] states = super.onCreateDrawableState(extraSpace + 1);
		mergeDrawableStates(states, new int[] { state });
		return states;
	}

	public void setChecked(boolean checked) {
		setState(checked ? STATE_CHECKED : STATE_UNCHECKED);
	}

	public void setState(int state) {
		init();
		// Only the three STATE_ constants are accepted; any other value throws
		// IllegalArgumentException.
		switch (state) {
		case STATE_CHECKED:
			if (this.state == STATE_INDETERMINATE) this.setButtonDrawable(buttonDrawable);
			this.state = state;
			super.setChecked(true);
			break;
		case STATE_UNCHECKED:
			if (this.state == STATE_INDETERMINATE) this.setButtonDrawable(buttonDrawable);
			this.state = state;
			super.setChecked(false);
			break;
		case STATE_INDETERMINATE:
			if (this.state != STATE_INDETERMINATE) buttonDrawable = CompoundButtonCompat.getButtonDrawable(this);
			this.state = state;
			// The underlying CheckBox stays unchecked while the state is indeterminate.
			super.setChecked(false);
			this.setButtonDrawable(checkDrawable);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

}
