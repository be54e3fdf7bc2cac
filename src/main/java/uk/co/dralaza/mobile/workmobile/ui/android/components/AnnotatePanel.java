/*
 * Provides the annotation editing panel: six colour swatches and three brush-size icons that write
 * the chosen colour and size into the PhotoAnnotateActivity and read them back to show which is
 * selected. The activity is the only store of brush state; the panel and its inner BrushIcon views
 * hold selection flags and redraw from it. The constructor inflates the layout, wires the colour
 * swatches, then builds the brush icons and marks the current size. Brush icons react to touch
 * directly, and each redraw chooses a grey or dark bitmap from the icon's selected flag.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import uk.co.dralaza.mobile.workmobile.android.PhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * Contains edit views specific to annotation.
 *
 */

public class AnnotatePanel extends LinearLayout {

    //colour buttons
    TextView redColourView,
             blueColourView,
             greenColourView,
             blackColourView,
             whiteColourView,
             yellowColourView;

    //brush stroke buttons
    BrushIcon smallBrushIcon, mediumBrushIcon, largeBrushIcon;

    /**
     * Holds the brush colour and size; the inner BrushIcon views also reach it through the
     * enclosing panel.
     */
    PhotoAnnotateActivity activity;

    /**
     * Order matters: the swatches are looked up in addColourHandlers, and highlightSelectedCol
     * then dereferences all six, so highlighting before the handlers are wired would fail.
     */
    public AnnotatePanel(PhotoAnnotateActivity context) {
        super(context);
        activity=context;
        // Inflating with attachToRoot true puts the layout's children directly in this
        // LinearLayout, which is why findViewById on this panel finds the swatches and brush_list.
        LayoutInflater.from(context).inflate(R.layout.annotate_panel, this, true);
        addColourHandlers();
        addBrushInfo();
        highlightSelectedCol();
    }

    /**
     * The sizes 1, 5 and 10 given here must match the values that setupBrushIcons and
     * setupSelectedBrush compare against getBrushSize, or no icon is marked.
     */
    private void addBrushInfo(){
        // Fails at once with a NullPointerException if the activity is null, rather than later
        // inside drawing.
        smallBrushIcon = new BrushIcon(Objects.requireNonNull(activity), 1);
        largeBrushIcon = new BrushIcon(Objects.requireNonNull(activity), 10);
        mediumBrushIcon = new BrushIcon(Objects.requireNonNull(activity), 5);
        final AnnotatePanel ap = this;

        // DEFAULT SIZE
        View.OnClickListener selectSmallBrush = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size is stored first so setupSelectedBrush reads the new value; the
                // invalidate calls make each icon redraw with its new grey or dark bitmap.
                activity.setBrushSize(1);
                setupSelectedBrush();
                ap.invalidate();
                ap.invalidate();
                smallBrushIcon.invalidate();
                mediumBrushIcon.invalidate();
                largeBrushIcon.invalidate();
            }
        };
        this.smallBrushIcon.setOnClickListener(selectSmallBrush);

        //MEDIUM
        View.OnClickListener selectMedBrush = new View.OnClickListener() {
            public void onClick(View v) {
                activity.setBrushSize(5);
                setupSelectedBrush();
                ap.invalidate();
                ap.invalidate();
                smallBrushIcon.invalidate();
                mediumBrushIcon.invalidate();
                largeBrushIcon.invalidate();
            }
        };
        this.mediumBrushIcon.setOnClickListener(selectMedBrush);

        //LARGE
        View.OnClickListener selectLargeBrush = new View.OnClickListener() {
            public void onClick(View v) {
                activity.setBrushSize(10);
                setupSelectedBrush();
                ap.invalidate();
                ap.invalidate();
                smallBrushIcon.invalidate();
                mediumBrushIcon.invalidate();
                largeBrushIcon.invalidate();
            }
        };
        this.largeBrushIcon.setOnClickListener(selectLargeBrush);
        // Must run after the three icons exist, since it adds them to the layout and may mark one
        // selected.
        setupBrushIcons();
    }

    /**
     * Listen for touches on the buttons
     */
    private void addColourHandlers(){
        //get reference to the different colour buttons

        //RED
        redColourView=(TextView)findViewById(R.id.red_col);
        // A swatch missing from the layout gets no handler here, though highlightSelectedCol still
        // expects all six.
        if((redColourView)!=null){
            OnClickListener redClickHandler=new OnClickListener(){
                public void onClick(View v){ //respond to clicks
                    // Colours are 24-bit RGB without alpha; highlightSelectedCol compares
                    // getBrushCol against these same values, so only an exact match gets a border.
                    activity.setBrushCol(0xFF0000);
                    highlightSelectedCol();
                } };

            redColourView.setOnClickListener(redClickHandler);
        }
        //BLUE
        blueColourView=(TextView)findViewById(R.id.blue_col);
        if((blueColourView)!=null){
            OnClickListener blueClickHandler=new OnClickListener(){
                public void onClick(View v){ //respond to clicks
                    activity.setBrushCol(0x0000FF);
                    highlightSelectedCol();
                } };
            blueColourView.setOnClickListener(blueClickHandler);
        }

        //GREEN
        greenColourView=(TextView)findViewById(R.id.green_col);
        if((greenColourView)!=null){
        OnClickListener greenClickHandler=new OnClickListener(){
            public void onClick(View v){ //respond to clicks
                activity.setBrushCol(0x00FF00);
                highlightSelectedCol();
            }
        };
        greenColourView.setOnClickListener(greenClickHandler); }

        //YELLOW
        yellowColourView=(TextView)findViewById(R.id.yellow_col);
        if((yellowColourView)!=null){
            OnClickListener yellowClickHandler=new OnClickListener(){
                public void onClick(View v){ //respond to clicks
                    activity.setBrushCol(0xFFFF00);
                    highlightSelectedCol();
                }
            };
            yellowColourView.setOnClickListener(yellowClickHandler); }

        //BLACK
        blackColourView=(TextView)findViewById(R.id.black_col);
        if((blackColourView)!=null){
            OnClickListener blackClickHandler=new OnClickListener(){
                public void onClick(View v){ //respond to clicks
                    activity.setBrushCol(0x000000);
                    highlightSelectedCol();
                } };
            blackColourView.setOnClickListener(blackClickHandler);
        }

        //WHITE
        whiteColourView=(TextView)findViewById(R.id.white_col);
        if((whiteColourView)!=null){
            OnClickListener whiteClickHandler=new OnClickListener(){
                public void onClick(View v){ //respond to clicks
                    activity.setBrushCol(0xFFFFFF);
                    highlightSelectedCol();
                } };
            whiteColourView.setOnClickListener(whiteClickHandler);
        }
    }

    /**
     * Converts a value in density-independent pixels to pixels.
     */
    public static float dipToPixels(Context context, float dipValue) {
        // Converts using the screen density; for example, 50 dip at density 2.0 gives 100 px.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Highlights the selected colour and resets the other colours back to the default
     *
     * Called in onClick listeners
     */
    private void highlightSelectedCol(){
        /*
          Reset colours
        */
        redColourView.setBackgroundColor(0xFFFF0000);
        // setBackgroundColor takes ARGB, so the swatches use the 0xFF alpha forms of the brush
        // colours; each swatch is first restored to its plain fill before one gets a border.
        blueColourView.setBackgroundColor(0xFF0000FF);
        greenColourView.setBackgroundColor(0xFF00FF00);
        yellowColourView.setBackgroundColor(0xFFFFFF00);
        blackColourView.setBackgroundColor(0xFF000000);
        whiteColourView.setBackgroundColor(0xFFFFFFFF);

        // If the stored colour is not one of the six values, every swatch stays plain and none is
        // outlined.
        int colVal=activity.getBrushCol();
        //set the borders
        if(colVal==0xFF0000) redColourView.setBackgroundResource(R.drawable.col_border_red);
        if(colVal==0x0000FF) blueColourView.setBackgroundResource(R.drawable.col_border_blue);
        if(colVal==0x00FF00) greenColourView.setBackgroundResource(R.drawable.col_border_green);
        if(colVal==0xFFFF00) yellowColourView.setBackgroundResource(R.drawable.col_border_yellow);
        if(colVal==0x000000) blackColourView.setBackgroundResource(R.drawable.col_border_black);
        if(colVal==0xFFFFFF) whiteColourView.setBackgroundResource(R.drawable.col_border_white);
    }


    /**
     * This method does two things:
     *  1. It resets the background of the small/medium/large brushes and adds them into the annotatePanel
     *  2. It applies the selection background to the selected one
     *
     * The greyed out brushes represent non selected values
     */
    private void setupBrushIcons() {
        // Clears any selection background before the current size is applied below.
        this.smallBrushIcon.setBackgroundColor(Color.TRANSPARENT);
        this.mediumBrushIcon.setBackgroundColor(Color.TRANSPARENT);
        this.largeBrushIcon.setBackgroundColor(Color.TRANSPARENT);
        // Assumes the inflated layout contains brush_list; without it this cast result is null and
        // addView throws.
        LinearLayout ll=(LinearLayout)findViewById(R.id.brush_list);
        // Added largest first, so the list shows large, medium, small from top to bottom.
        ll.addView(largeBrushIcon);
        ll.addView(mediumBrushIcon);
        ll.addView(smallBrushIcon);
        // Only the exact sizes 10, 5 and 1 are marked; any other stored size leaves all three
        // unselected.
        if(activity.getBrushSize()==10){ largeBrushIcon.setIsSelected(true); }
        else if(activity.getBrushSize()==5){ mediumBrushIcon.setIsSelected(true); }
        else if(activity.getBrushSize()==1){ smallBrushIcon.setIsSelected(true); }
    }


    /**
     * Highlight the currently selected brush and reset the others
     */
    private void setupSelectedBrush(){
        // All three are cleared first so that at most one icon ends up selected.
        this.largeBrushIcon.setIsSelected(false);
        this.smallBrushIcon.setIsSelected(false);
        this.mediumBrushIcon.setIsSelected(false);

        if(activity.getBrushSize()==10) {
            this.largeBrushIcon.setIsSelected(true);
        }
        else if(activity.getBrushSize()==5){
            this.mediumBrushIcon.setIsSelected(true);
        }
        else if(activity.getBrushSize()==1) {
            this.smallBrushIcon.setIsSelected(true);
        }
        // Redraw so each icon's onDraw picks the bitmap matching its new selected flag.
        this.smallBrushIcon.invalidate(); this.largeBrushIcon.invalidate(); this.mediumBrushIcon.invalidate();
    }

    /**
     * A non-static inner class, so it uses the enclosing panel's activity, dipToPixels,
     * setupSelectedBrush and sibling icons.
     */
    class BrushIcon  extends View implements View.OnTouchListener{
        /**
         * The stroke width for the brush
         */
        int brushSize;

        /**
         * Store if the brush has been selected
         */
        boolean selected=false;

        /**
         * Construct the brushicon objects. This just sets up the view
         */
        public BrushIcon(PhotoAnnotateActivity context, int size){
            super(context);
            brushSize = size;
            // Each icon is full width and 50 dip tall; the largest brush bitmap is also 50 dip, so
            // it fills the height.
            final int brushIconHeight = (int) dipToPixels(activity, 50.0f);
            this.setLayoutParams(new LayoutParams
                                    (LayoutParams.MATCH_PARENT, brushIconHeight));
            // The icon registers as its own touch listener, so selection happens on finger down.
            this.setOnTouchListener(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final Paint paint = new Paint();
            // The bitmap side is brushSize times 5 dip: 25 dip for size 5 and 50 dip for size 10.
            // For size 1 the 5 dip is tripled after truncation to an int, so at density 2.0 it
            // becomes 10 px times 3, which is 30 px.
            int units = (int)(dipToPixels(activity, (float)(brushSize*5)));
            if(brushSize == 1){
                units*=3;
            }
            Bitmap bm = null;
            // The resource is decoded and scaled on every draw; the grey bitmap stands for an
            // unselected size and the dark one for the selected size.
            if(!selected) {
                bm = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.brushsize_64_ltgrey), units, units, true);
            } else {
                bm = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.brushsize_64), units, units, true);
            }
            // Centres the bitmap; for size 10 the bitmap height equals the view height, so deltaY
            // is 0.
            final int deltaX = (getWidth()-bm.getWidth())/2;
            final int deltaY = (getHeight() - bm.getHeight())/2;
            canvas.drawBitmap(bm, deltaX, deltaY, paint);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK removes the pointer index bits so multi-touch down events still match
            // ACTION_DOWN.
            switch(event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                    // The size is set before setupSelectedBrush so the selection reflects this
                    // icon. Returning true on ACTION_DOWN consumes the gesture, and all other
                    // actions return false.
                    activity.setBrushSize(brushSize);
                    this.invalidate();
                    AnnotatePanel.this.invalidate();
                    setupSelectedBrush();
                    AnnotatePanel.this.smallBrushIcon.invalidate();
                        AnnotatePanel.this.mediumBrushIcon.invalidate();
                        AnnotatePanel.this.largeBrushIcon.invalidate();
                    return true;
            }
            return false;
        }

        /**
         * Called to set if the brush has been selected
         */
        public void setIsSelected(boolean sel){
            selected=sel;
            // A selected icon gets a light grey background and an unselected one is transparent;
            // onDraw separately uses the same flag to choose the bitmap.
            final int bg = selected ? 0xFFDCDCDC : Color.TRANSPARENT;
            this.setBackgroundColor(bg);
        }
    }
}
