/*
 * Draws a horizontal row of equal-width segments, each a text or icon view, with thin spacer views
 * between them, and reports which one is chosen. Callers queue segments with addSegmentElement,
 * set colours, then call allElementsAdded once, which builds the child views and fixes each
 * segment's background colour. select repaints every segment as selected or unselected and passes
 * the index and caption to the listener; touches map an x position to an index and call select.
 * When text segments exist, a retrying timer later stretches shorter text views to the tallest
 * one's height.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.TimerTask;
import java.util.Vector;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.SegmentModel;
import uk.co.dralaza.mobile.workmobile.android.R;

public class SegmentedControl extends LinearLayout {
    /**
     * Queued segments in addition order; an index here is a segment index, which differs from a
     * child index because spacers sit between segments.
     */
    Vector<SegmentData> segments;

    /**
     * Unselected background of each built segment by segment index, so select can restore it.
     */
    Vector<Integer> segmentColours;

    /**
     * Upper bound on scheduleResize attempts over the control's whole life.
     */
    private int resizeIteratorCountMax = 10;

    /**
     * Next palette slot for getNextColour; wraps from 5 back to 0.
     */
    int colourIndex;

    Context context;

    /**
     * Receives itemSelected from every select call; null means selections are not reported.
     */
    SegmentControlListener listener;

    /**
     * Count of scheduleResize calls so far; never reset.
     */
    int resizeIterations;

    int[] palette;

    /**
     * Caption of each built segment by segment index; select clamps to its size and reads the
     * reported text from it.
     */
    Vector captions;

    Vector iconIds;

    /**
     * Share of the row each segment takes, 1/n for n segments; reused by the resize pass.
     */
    float elementWeight;

    SegmentModel model;

    /**
     * Constructs a new segment control.
     */
    public SegmentedControl(Context appContext, SegmentModel agmodel) {
        super(appContext);
        segments = new Vector<SegmentData>();

        segmentColours = new Vector<Integer>();
        colourIndex = 0;
        listener = null;
        captions = new Vector();
        iconIds = new Vector();
        // White is the "not set" marker for all four colours: getNextColour and select fall back
        // to defaults while a colour is still white.
        selectedColour = Color.WHITE;
        selectedTextColour = Color.WHITE;
        unselectedColour = Color.WHITE;
        unselectedTextColour = Color.WHITE;
        resizeIterations = 0;

        model = agmodel;
        context = appContext;

        this.setOrientation(LinearLayout.HORIZONTAL);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setBackgroundResource(R.drawable.segment_shape);

        // Consumes every touch event, down, move and up alike, and each calls select, so the
        // listener may hear the same selection several times in one press. The index is x divided
        // by one segment's width, truncated: for a 300-pixel control with 3 segments, x = 250
        // gives 250 / 100 = 2.5, so segment 2. Spacer widths are not subtracted, and select clamps
        // anything past the ends.
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (model.isUserEditable()) {

                    float absX = event.getX();

                    float selected = absX / (getWidth() / (float) segments.size());

                    int selectedPosition = (int) selected;

                    select(selectedPosition);
                }
                return true;
            }
        });


        // Create a colour palette.
        palette = new int[6];

        palette[0] = Color.RED;
        palette[1] = Color.GREEN;
        palette[2] = Color.BLUE;
        palette[3] = Color.YELLOW;
        palette[4] = Color.MAGENTA;
        palette[5] = Color.CYAN;

    }


    void addSpacer() {
        TextView spacer = new DummyView(context);
        // Three density-independent pixels rounded to the nearest pixel, e.g. 3 × 2.0 + 0.5 = 6.5,
        // so 6 pixels at density 2. Using DummyView lets select and the resize pass skip it.
        spacer.setWidth((int) (3.0f * context.getResources().getDisplayMetrics().density + 0.5f));
        this.addView(spacer);
    }

    /**
     * Only queues the segment; no view exists until allElementsAdded. An icon id of 0 makes it a
     * text segment, and a null id fails when unboxed for SegmentData.
     */
    public void addSegmentElement(String elementName, Integer iconId) {
        segments.addElement(new SegmentData(elementName, iconId));
    }

    /**
     * Must be called once, after every addSegmentElement. Segment and spacer children alternate,
     * so n segments give 2n − 1 children, e.g. 3 segments give segment, spacer, segment, spacer,
     * segment. A resize is scheduled only if at least one text segment was built.
     */
    public void allElementsAdded() {
        boolean textMode = false;

        for (int loop = 0; loop < segments.size(); loop++) {
            if (segments.elementAt(loop).iconId == 0) {
                addTextSegment(segments.elementAt(loop).text, loop);
                textMode = true;
            } else {
                addIconSegment(segments.elementAt(loop).text, segments.elementAt(loop).iconId, loop);
            }
            if (loop != segments.size() - 1) {
                addSpacer();
            }
        }
        if (textMode) {
            scheduleResize();
        }
    }

    /**
     * Records caption, id and background colour at the same segment index that select later reads.
     */
    void addIconSegment(String elementName, int iconId, int position) {
        captions.addElement(elementName);
        iconIds.addElement(new Integer(iconId));
        ImageView newElement = new ImageView(context);
        newElement.setImageResource(iconResourceFor(iconId, false));

        int padding = (int) (2.0f * this.getResources().getDisplayMetrics().density + 0.5f);

        newElement.setPadding(padding, padding, padding, padding);

        int color = getNextColour();

        segmentColours.addElement(color);

        // The corner array gives x and y radii for top-left, top-right, bottom-right and
        // bottom-left in turn, so the first segment rounds only its left corners and the last only
        // its right; middle segments get a square colour. A single segment takes the first branch,
        // so its right corners stay square.
        if (position == 0) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadii(new float[]{11, 11, 0, 0, 0, 0, 11, 11});
            newElement.setBackgroundDrawable(shape);
        } else if (position == segments.size() - 1) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadii(new float[]{0, 0, 11, 11, 11, 11, 0, 0});
            newElement.setBackgroundDrawable(shape);
        } else {
            newElement.setBackgroundColor(color);
        }

        // Width 0 with weight 1/n splits the row evenly whatever the content; with 4 segments each
        // weight is 0.25.
        elementWeight = 1.0f / segments.size();

        // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the weight still applies in
        // this row.
        newElement.setLayoutParams(new TableRow.LayoutParams(0, android.app.ActionBar.LayoutParams.WRAP_CONTENT, elementWeight));

        this.addView(newElement);
    }

    /**
     * Same layout and colour rules as addIconSegment, but builds a centred large text view whose
     * height ResizeTimer later evens out.
     */
    void addTextSegment(String elementName, int position) {
        captions.addElement(elementName);
        TextView newElement = new TextView(context);
        newElement.setTextAppearance(context, android.R.style.TextAppearance_Large);
        newElement.setTextSize(25.0f);
        newElement.setGravity(Gravity.CENTER);
        newElement.setText(elementName);

        int color = getNextColour();

        segmentColours.addElement(color);

        if (position == 0) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadii(new float[]{11, 11, 0, 0, 0, 0, 11, 11});
            newElement.setBackgroundDrawable(shape);
        } else if (position == segments.size() - 1) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadii(new float[]{0, 0, 11, 11, 11, 11, 0, 0});
            newElement.setBackgroundDrawable(shape);
        } else {
            newElement.setBackgroundColor(color);
        }

        elementWeight = 1.0f / segments.size();

        newElement.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, elementWeight));

        newElement.setGravity(Gravity.CENTER);
        newElement.setTextColor(Color.BLACK);
        this.addView(newElement);
    }

    /**
     * Ids 1 to 39 map to a matching selected or unselected drawable; any other id, including 0,
     * yields the first unselected drawable.
     */
    int iconResourceFor(int iconId, boolean isSelected) {
        int iconRes = R.drawable.unselected1;
        switch (iconId) {
            case 1:
                iconRes = isSelected ? R.drawable.selected1 : R.drawable.unselected1;
                break;
            case 2:
                iconRes = isSelected ? R.drawable.selected2 : R.drawable.unselected2;
                break;
            case 3:
                iconRes = isSelected ? R.drawable.selected3 : R.drawable.unselected3;
                break;
            case 4:
                iconRes = isSelected ? R.drawable.selected4 : R.drawable.unselected4;
                break;
            case 5:
                iconRes = isSelected ? R.drawable.selected5 : R.drawable.unselected5;
                break;
            case 6:
                iconRes = isSelected ? R.drawable.selected6 : R.drawable.unselected6;
                break;
            case 7:
                iconRes = isSelected ? R.drawable.selected7 : R.drawable.unselected7;
                break;
            case 8:
                iconRes = isSelected ? R.drawable.selected8 : R.drawable.unselected8;
                break;
            case 9:
                iconRes = isSelected ? R.drawable.selected9 : R.drawable.unselected9;
                break;
            case 10:
                iconRes = isSelected ? R.drawable.selected10 : R.drawable.unselected10;
                break;
            case 11:
                iconRes = isSelected ? R.drawable.selected11 : R.drawable.unselected11;
                break;
            case 12:
                iconRes = isSelected ? R.drawable.selected12 : R.drawable.unselected12;
                break;
            case 13:
                iconRes = isSelected ? R.drawable.selected13 : R.drawable.unselected13;
                break;
            case 14:
                iconRes = isSelected ? R.drawable.selected14 : R.drawable.unselected14;
                break;
            case 15:
                iconRes = isSelected ? R.drawable.selected15 : R.drawable.unselected15;
                break;
            case 16:
                iconRes = isSelected ? R.drawable.selected16 : R.drawable.unselected16;
                break;
            case 17:
                iconRes = isSelected ? R.drawable.selected17 : R.drawable.unselected17;
                break;
            case 18:
                iconRes = isSelected ? R.drawable.selected18 : R.drawable.unselected18;
                break;
            case 19:
                iconRes = isSelected ? R.drawable.selected19 : R.drawable.unselected19;
                break;
            case 20:
                iconRes = isSelected ? R.drawable.selected20 : R.drawable.unselected20;
                break;
            case 21:
                iconRes = isSelected ? R.drawable.selected21 : R.drawable.unselected21;
                break;
            case 22:
                iconRes = isSelected ? R.drawable.selected22 : R.drawable.unselected22;
                break;
            case 23:
                iconRes = isSelected ? R.drawable.selected23 : R.drawable.unselected23;
                break;
            case 24:
                iconRes = isSelected ? R.drawable.selected24 : R.drawable.unselected24;
                break;
            case 25:
                iconRes = isSelected ? R.drawable.selected25 : R.drawable.unselected25;
                break;
            case 26:
                iconRes = isSelected ? R.drawable.selected26 : R.drawable.unselected26;
                break;
            case 27:
                iconRes = isSelected ? R.drawable.selected27 : R.drawable.unselected27;
                break;
            case 28:
                iconRes = isSelected ? R.drawable.selected28 : R.drawable.unselected28;
                break;
            case 29:
                iconRes = isSelected ? R.drawable.selected29 : R.drawable.unselected29;
                break;
            case 30:
                iconRes = isSelected ? R.drawable.selected30 : R.drawable.unselected30;
                break;
            case 31:
                iconRes = isSelected ? R.drawable.selected31 : R.drawable.unselected31;
                break;
            case 32:
                iconRes = isSelected ? R.drawable.selected32 : R.drawable.unselected32;
                break;
            case 33:
                iconRes = isSelected ? R.drawable.selected33 : R.drawable.unselected33;
                break;
            case 34:
                iconRes = isSelected ? R.drawable.selected34 : R.drawable.unselected34;
                break;
            case 35:
                iconRes = isSelected ? R.drawable.selected35 : R.drawable.unselected35;
                break;
            case 36:
                iconRes = isSelected ? R.drawable.selected36 : R.drawable.unselected36;
                break;
            case 37:
                iconRes = isSelected ? R.drawable.selected37 : R.drawable.unselected37;
                break;
            case 38:
                iconRes = isSelected ? R.drawable.selected38 : R.drawable.unselected38;
                break;
            case 39:
                iconRes = isSelected ? R.drawable.selected39 : R.drawable.unselected39;
                break;
        }
        return iconRes;
    }

    /**
     * Counts every call, including retries from ResizeTimer, and stops once the count passes
     * resizeIteratorCountMax, so at most 10 timers are ever started per control, each firing after
     * 200 milliseconds.
     */
    void scheduleResize() {
        resizeIterations++;
        if (resizeIterations > resizeIteratorCountMax) {
            return;
        }
        Application.getDisplayManager().startTimer(new ResizeTimer(), 200);
    }

    /**
     * Runs on a timer thread, so it hands the view work to the display manager's runUITask instead
     * of touching views itself.
     */
    class ResizeTimer extends TimerTask {
        public void run() {

            Runnable callBack = new Runnable() {
                public void run() {
                    // Heights stay zero until the row is laid out, so if every height is still
                    // zero the pass retries through scheduleResize. Spacers are TextViews and
                    // count toward the maximum but are never resized; any exception ends the pass
                    // without a retry.
                    int maximumHeight = 0;

                    try {
                        for (int loop = 0; loop < getChildCount(); loop++) {
                            if (getChildAt(loop) instanceof TextView) {
                                if (((TextView) getChildAt(loop)).getHeight() > maximumHeight) {
                                    maximumHeight = ((TextView) getChildAt(loop)).getHeight();
                                }
                            }
                        }

                        if (maximumHeight != 0) {
                            for (int loop = 0; loop < getChildCount(); loop++) {
                                if (getChildAt(loop) instanceof TextView && !(getChildAt(loop) instanceof DummyView)) {
                                    if (getChildAt(loop).getHeight() < maximumHeight) {
                                        // A shorter text segment is switched to fill the row's
                                        // height with the same weight, so all text segments end up
                                        // as tall as the tallest; icon segments are left alone.
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, elementWeight);
                                        ((TextView) getChildAt(loop)).setLayoutParams(params);
                                    }
                                }
                            }
                        } else {
                            scheduleResize();
                        }
                    } catch (Exception e) {
                    }

                }
            };

            Application.getDisplayManager().runUITask(callBack);

        }
    }


    /**
     * While unselectedColour is white, each call takes the next palette entry, so 8 segments get
     * entries 0 to 5 then 0 and 1; otherwise every segment gets unselectedColour. Colours are
     * fixed at build time, so setColours must precede allElementsAdded.
     */
    int getNextColour() {
        int colorOut = Color.WHITE;
        if (unselectedColour == Color.WHITE) {
            colorOut = palette[colourIndex];
            colourIndex++;
            if (colourIndex >= palette.length) {
                colourIndex = 0;
            }
        } else {
            colorOut = unselectedColour;
        }
        return colorOut;
    }

    /**
     * Repaints every segment rather than tracking the previous selection, then reports the index
     * and caption. Positions clamp to the ends, e.g. 7 with 3 segments becomes 2 and −1 becomes 0.
     * With no segments the position ends at 0 and the caption lookup's IndexOutOfBoundsException
     * is logged and rethrown.
     */
    public void select(int position) {
        if (position > captions.size() - 1) {
            position = captions.size() - 1;
        }
        if (position < 0) {
            position = 0;
        }
        int childCounter = 0;
        // Selected background used while selectedColour is still white.
        int selectedColor = 0xFFC3C3C3;


        for (int loop = 0; loop < getChildCount(); loop++) {
            View currentElement = getChildAt(loop);
            // childCounter skips spacers, so it is the segment index used with segmentColours,
            // segments and position.
            if (!(currentElement instanceof DummyView)) {
                if (currentElement instanceof TextView) {
                    TextView actualElement = (TextView) getChildAt(loop);
                    if (childCounter != position) {
                        int colorOut = segmentColours.elementAt(childCounter).intValue();
                        if (childCounter == 0) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(colorOut);
                            shape.setCornerRadii(new float[]{11, 11, 0, 0, 0, 0, 11, 11});
                            actualElement.setBackgroundDrawable(shape);
                        } else if (childCounter == segments.size() - 1) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(colorOut);
                            shape.setCornerRadii(new float[]{0, 0, 11, 11, 11, 11, 0, 0});
                            actualElement.setBackgroundDrawable(shape);
                        } else {
                            actualElement.setBackgroundColor(colorOut);
                        }
                        // Unselected text is black unless an unselected text colour was set.
                        actualElement.setTextColor(unselectedTextColour == Color.WHITE ? Color.BLACK : unselectedTextColour);
                    } else {
                        // The selected text colour applies only when the unselected text colour
                        // was also set; otherwise selected text is white.
                        if (unselectedTextColour == Color.WHITE) {
                            actualElement.setTextColor(Color.WHITE);
                        } else {
                            actualElement.setTextColor(selectedTextColour);
                        }

                        int colourOut = selectedColour == Color.WHITE ? selectedColor : selectedColour;

                        if (childCounter == 0) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(colourOut);
                            shape.setCornerRadii(new float[]{11, 11, 0, 0, 0, 0, 11, 11});
                            actualElement.setBackgroundDrawable(shape);
                        } else if (childCounter == segments.size() - 1) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(colourOut);
                            shape.setCornerRadii(new float[]{0, 0, 11, 11, 11, 11, 0, 0});
                            actualElement.setBackgroundDrawable(shape);
                        } else {
                            actualElement.setBackgroundColor(colourOut);
                        }
                    }
                } else {
                    ImageView actualElement = (ImageView) getChildAt(loop);
                    if (childCounter != position) {
                        int colorOut = segmentColours.elementAt(childCounter).intValue();
                        if (childCounter == 0) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(colorOut);
                            shape.setCornerRadii(new float[]{11, 11, 0, 0, 0, 0, 11, 11});
                            actualElement.setBackgroundDrawable(shape);
                        } else if (childCounter == segments.size() - 1) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(colorOut);
                            shape.setCornerRadii(new float[]{0, 0, 11, 11, 11, 11, 0, 0});
                            actualElement.setBackgroundDrawable(shape);
                        } else {
                            actualElement.setBackgroundColor(colorOut);
                        }
                        // Icons swap between the unselected and selected drawable of the same id.
                        int iconId = segments.elementAt(childCounter).iconId;
                        actualElement.setImageResource(iconResourceFor(iconId, false));

                    } else {
                        int colourOut = selectedColour == Color.WHITE ? selectedColor : selectedColour;

                        if (childCounter == 0) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(colourOut);
                            shape.setCornerRadii(new float[]{11, 11, 0, 0, 0, 0, 11, 11});
                            actualElement.setBackgroundDrawable(shape);
                        } else if (childCounter == segments.size() - 1) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(colourOut);
                            shape.setCornerRadii(new float[]{0, 0, 11, 11, 11, 11, 0, 0});
                            actualElement.setBackgroundDrawable(shape);
                        } else {
                            actualElement.setBackgroundColor(colourOut);
                        }

                        int iconId = segments.elementAt(childCounter).iconId;
                        actualElement.setImageResource(iconResourceFor(iconId, true));
                    }
                }
                childCounter++;
            }
        }

        // Reports even when the position has not changed.
        if (listener != null) {
            try {
                String selection = captions.elementAt(position).toString();
                listener.itemSelected(position, selection);
            } catch (IndexOutOfBoundsException e) {
                Application.log(1000, "Index out of bounds : " + position + " Array Size" + captions.size());
                throw e;
            }
        }
    }

    /**
     * Set by setColours; white means unset.
     */
    int selectedColour, selectedTextColour;

    int unselectedColour, unselectedTextColour;

    /**
     * Text colours and the selected background apply from the next select call; the unselected
     * background only affects segments built afterwards.
     */
    public void setColours(int selectedTextColour, int selectedColour, int unselectedTextColour, int unselectedColour) {
        this.selectedColour = selectedColour;
        this.selectedTextColour = selectedTextColour;
        this.unselectedColour = unselectedColour;
        this.unselectedTextColour = unselectedTextColour;
    }


    public void setTextMode(boolean textMode) {
    }

    /**
     * Pass null to stop select reporting, as SegmentPeer does around its own selections.
     */
    public void setListener(SegmentControlListener listener) {
        this.listener = listener;
    }

    /**
     * Marker type for spacers: as a TextView it takes width while showing nothing, and instanceof
     * checks tell spacers from segments.
     */
    class DummyView extends TextView {
        public DummyView(Context c) {
            super(c);
        }
    }

    /**
     * One queued segment; iconId 0 means a text segment.
     */
    class SegmentData {
        public String text;

        public int iconId;

        public SegmentData(String text, int iconId) {
            this.iconId = iconId;
            this.text = text;
        }
    }

}
