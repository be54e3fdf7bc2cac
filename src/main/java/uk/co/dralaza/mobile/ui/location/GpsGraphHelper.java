package uk.co.dralaza.mobile.ui.location;

import java.util.Calendar;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.ui.drawing.Line;
import uk.co.dralaza.mobile.ui.drawing.Point;
import uk.co.dralaza.mobile.ui.drawing.Size;
import uk.co.dralaza.mobile.utils.MathUtils;

/**
 * encapsulates specific functionality related to the GPS "throbbing" graphical
 * visualization
 */
public class GpsGraphHelper {

  /**
   * Lets the graph measure label text without tying it to a particular graphics API. The sizes
   * feed the minimum size and the axis layout.
   */
  public interface StringMeasurer {
    public Size getSize(String s);
  }

  /**
   * One plotted accuracy sample. It is stamped with the clock time when it was added, not any time
   * carried by the location.
   */
  private class Reading {

    private double accuracy;
    private long time;
    private boolean valid;

    Reading(boolean valid, double accuracy) {
      this.valid = valid;
      this.accuracy = accuracy;
      this.time = Calendar.getInstance().getTime().getTime();
    }

    /**
     * determine the y-position to represent the GPS accuracy of this reading.
     * the y-position is an integer within the range (axisTop, axisBottom).
     * y-positions are calculated using a log-10 scale, decreasing in accuracy
     * level: 1, 10, 100 etc
     */
    int getAccuracyY() {
      // Invalid readings sit at the top of the axis, and readings below the first marker at the
      // bottom.
      if (!valid) {
        return axisTop;
      }
      if (accuracy < Y_AXIS_MARKERS[0]) {
        return axisBottom;
      }
      // calculate the log scale of this accuracy, constrained by our max
      // accuracy level
      if (accuracy > Y_AXIS_MARKERS[Y_AXIS_MARKERS.length - 1]) {
        // Readings worse than the last marker also sit at the top, the same as invalid ones.
        return axisTop;
      }
      // With the first marker at 1, this is axisBottom minus log10(accuracy) marker spacings.
      // Accuracy 1 maps to axisBottom, and 100 maps to the third marker at axisBottom - 2 *
      // unitSpacingY.
      return MathUtils.bound(
          axisBottom
              - (int) (unitSpacingY * (MathUtils.log(10.0, accuracy) + 1.0 - Y_AXIS_MARKERS[0])),
          axisTop,
          axisBottom);
    }

    int getTimeX() {
      return getXPos(time);
    }
  }

  // -- Y axis is not linear - drawings relies on these being powers of 10
  private static final int[] Y_AXIS_MARKERS = new int[] { 1, 10, 100, 1000 };

  private static final int Y_AXIS_MARKER_COUNT = Y_AXIS_MARKERS.length;
  private static final int X_AXIS_TIMESPAN_MS = 60000;

  private static final int X_AXIS_INTERVAL_MS = 10000;

  /**
   * Seven markers, for 0, 10, ..., 60 seconds across the 60 s window.
   */
  private static final int X_AXIS_MARKER_COUNT = (X_AXIS_TIMESPAN_MS / X_AXIS_INTERVAL_MS) + 1;
  private int axisBottom;

  private int axisLeft;
  private int axisMarkerLength;
  private int axisMarkerMargin;
  private int axisRight;
  private int axisTop;
  private final Vector accuracyLines = new Vector();
  private final Size minSize = new Size();
  private int margin;
  private final Vector readings = new Vector();
  private final Size size = new Size();
  private long clearTime;
  private int unitSpacingX;
  private int unitSpacingY;
  private final Vector yAxisMarkerLabels = new Vector(Y_AXIS_MARKER_COUNT);
  private long xAxisStartTime;
  private final String xAxisLabel;

  private final String yAxisLabel;
  private int xLabelH;
  private int yLabelW;

  public GpsGraphHelper(
      int margin, int labelMargin, int axisMarkerLength, GpsGraphHelper.StringMeasurer measurer) {
    this.margin = margin;
    this.axisMarkerMargin = labelMargin;
    this.axisMarkerLength = axisMarkerLength;
    // -- load labels
    xAxisLabel = Application.getText("APP_LOCATION_GPS_GRAPH_LABEL_TIME");
    yAxisLabel = Application.getText("APP_LOCATION_GPS_GRAPH_LABEL_ACCURACY");

    // -- populate the y-axis labels
    for (int ii = 0; ii < Y_AXIS_MARKER_COUNT; ii++) {
      yAxisMarkerLabels.addElement(Integer.toString(Y_AXIS_MARKERS[ii]));
    }

    // -- find the largest x-axis marker label height
    for (int ii = 0; ii < getXAxisMarkerLabelCount(); ii++) {
      xLabelH = Math.max(
          measurer.getSize(getXAxisMarkerLabel(ii)).height,
          xLabelH);
    }

    // -- find the largest y-axis marker label width
    for (int ii = 0; ii < getYAxisMarkerLabelCount(); ii++) {
      yLabelW = Math.max(
          measurer.getSize(getYAxisMarkerLabel(ii)).width,
          yLabelW);
    }

    minSize.width = margin + yLabelW + labelMargin + axisMarkerLength
        + measurer.getSize("999").width * getXAxisMarkerLabelCount()
        + margin;
    minSize.height = margin + xLabelH + labelMargin
        + xLabelH * getYAxisMarkerLabelCount()
        + axisMarkerLength + labelMargin + xLabelH + labelMargin + xLabelH
        + margin;
  }

  /**
   * determine the x-position to represent the specified time.
   * x-positions are calculated linearly within the range
   * (axisLeft, axisRight).
   */
  private int getXPos(long time) {
    // Linear over the 60 s window. A time 30000 ms after xAxisStartTime lands halfway between
    // axisLeft and axisRight, and earlier times fall left of axisLeft.
    return axisLeft + (int) (((time - xAxisStartTime) / (float) X_AXIS_TIMESPAN_MS)
        * (axisRight - axisLeft));
  }

  /**
   * Every reading position comes from these axis values, so this ends by rebuilding the lines.
   */
  private void refreshLayout() {
    // -- set up the origin for the x & y axes.
    axisLeft = margin + yLabelW + axisMarkerMargin + axisMarkerLength;

    // -- determine the spacing between the x-axis markers
    unitSpacingX = (size.width - margin - axisLeft) / (X_AXIS_MARKER_COUNT - 1);

    axisRight = axisLeft + unitSpacingX * (X_AXIS_MARKER_COUNT - 1);

    // Leaves room above the top marker for the axis label, plus half a label height so the top
    // marker label, centred on its line, fits.
    axisTop = margin + xLabelH + xLabelH / 2 + axisMarkerMargin;

    // -- determine the spacing between the y-axis markers
    unitSpacingY = (size.height - margin - xLabelH - axisMarkerMargin - xLabelH
        - axisMarkerMargin - axisMarkerLength - axisTop) / (Y_AXIS_MARKER_COUNT - 1);

    axisBottom = axisTop + unitSpacingY * (Y_AXIS_MARKER_COUNT - 1);
    update();
  }

  public void addReading(LocationInformation reading) {
    // Only readings with status 4 are plotted.
    if (reading.getStatus() == LocationInformation.STATUS_CAPTURED) {
      if (readings.size() == 0) {// force a status line
        // The first real reading is preceded by an invalid placeholder, which plots at axisTop, so
        // the line starts from the top.
        readings.addElement(new Reading(false, Y_AXIS_MARKERS[Y_AXIS_MARKER_COUNT - 1]));
      }
      readings.addElement(new Reading(reading.isValid(), reading.getAccuracy()));
      update();
    }
  }

  /**
   * reset the timeline and clear all past readings
   */
  public void clearReadings() {
    readings.removeAllElements();
    // Both times are set together so the window restarts and the labels count from 0 s.
    clearTime = xAxisStartTime = Calendar.getInstance().getTime().getTime();
    update();
  }

  public Vector getAccuracyLines() {
    return accuracyLines;
  }

  public Size getMinimumSize() {
    return minSize;
  }

  public String getXAxisLabel() {
    return xAxisLabel;
  }

  public Point getXAxisLabelPoint() {
    return new Point((axisLeft + axisRight) / 2,
        axisBottom + axisMarkerLength + axisMarkerMargin + xLabelH + axisMarkerMargin);
  }

  public Line getXAxisLine() {
    return Line.CreateHorizontal(axisLeft, axisRight, axisBottom);
  }

  /**
   * return the label for the X-axis marker at the specified index.
   * 
   * @param i zero-based index of the label to return
   */
  public String getXAxisMarkerLabel(int i) {
    // -- calculate the contextual seconds scale for this label
    // -- add the offset for the current index
    int label = (int) (xAxisStartTime - clearTime) / (X_AXIS_INTERVAL_MS) + i;
    // Labels are seconds since clearTime. With the window starting 10000 ms after clearTime, index
    // i reads 10 * (1 + i).
    return Integer.toString(label * (X_AXIS_INTERVAL_MS / 1000));
  }

  public int getXAxisMarkerLabelCount() {
    return X_AXIS_MARKER_COUNT;
  }

  public Point getXAxisMarkerLabelPoint(int i) {
    return new Point(axisLeft + unitSpacingX * i, axisBottom + axisMarkerLength + axisMarkerMargin);
  }

  public Line getXAxisMarkerLine(int i) {
    return Line.CreateVertical(axisLeft + unitSpacingX * i, axisBottom, axisBottom
        + axisMarkerLength);
  }

  public String getYAxisLabel() {
    return yAxisLabel;
  }

  public Point getYAxisLabelPoint() {
    return new Point(axisLeft, axisTop - xLabelH / 2 - axisMarkerMargin);
  }

  public Line getYAxisLine() {
    return Line.CreateVertical(axisLeft, axisTop, axisBottom);
  }

  public String getYAxisMarkerLabel(int i) {
    return (String) yAxisMarkerLabels.elementAt(i);
  }

  public int getYAxisMarkerLabelCount() {
    return yAxisMarkerLabels.size();
  }

  public Point getYAxisMarkerLabelPoint(int i) {
    return new Point(axisLeft - axisMarkerLength - axisMarkerMargin, axisBottom - unitSpacingY * i);
  }

  public Line getYAxisMarkerLine(int i) {
    return Line.CreateHorizontal(axisLeft - axisMarkerLength, axisLeft, axisBottom - unitSpacingY
        * i);
  }

  public void onSizeChanged(int width, int height) {
    size.width = width;
    size.height = height;
    refreshLayout();
  }

  public void update() {
    // -- update the time range for the x-axis. if necessary, trim off the
    // left-hand-side of the x-axis to maintain the fixed time range
    Calendar now = Calendar.getInstance();
    long nowTime = now.getTime().getTime();
    // Once more than the timespan has passed, the window is moved so its right edge is the next
    // interval boundary after now, counted from clearTime. Example: clearTime 0 and now 65000 give
    // (74999 / 10000 - 6) * 10000 = 10000, so the axis covers 10 s to 70 s.
    if (nowTime - xAxisStartTime > X_AXIS_TIMESPAN_MS) {
      xAxisStartTime = clearTime
          + ((nowTime + X_AXIS_INTERVAL_MS - 1 - clearTime) / X_AXIS_INTERVAL_MS - (X_AXIS_MARKER_COUNT - 1))
          * X_AXIS_INTERVAL_MS;
    }
    // -- remove reading lines that have scrolled out the left-hand-side of the
    // x-axis
    boolean xOriginLinePending = false;
    // Walks from newest to oldest. The newest reading older than the window start is kept, so it
    // supplies the level at the left edge; everything older is removed.
    for (int ii = readings.size() - 1; ii >= 0; ii--) {
      Reading r = (Reading) readings.elementAt(ii);
      if (xOriginLinePending) {
        readings.removeElementAt(ii);
      } else if (r.time < xAxisStartTime) {
        xOriginLinePending = true;
      }
    }

    // -- populate the accuracy lines

    accuracyLines.removeAllElements();
    if (readings.size() > 0) {
      Reading reading = (Reading) readings.elementAt(0);
      Point left = new Point(reading.getTimeX(), reading.getAccuracyY());
      // -- force the first line out at the extreme left if necessary
      if (left.x < axisLeft) {
        left.x = axisLeft;
      }
      // Draws a step: horizontal at the previous level to this reading's time, then vertical to
      // this reading's level.
      for (int ii = 1; ii < readings.size(); ii++) {
        reading = (Reading) readings.elementAt(ii);
        Point mid = new Point(reading.getTimeX(), left.y);
        Point right = new Point(mid.x, reading.getAccuracyY());
        accuracyLines.addElement(new Line(left, mid));
        accuracyLines.addElement(new Line(mid, right));
        left = right;
      }

      // -- add the final line extending to the present time
      accuracyLines.addElement(new Line(left, new Point(getXPos(now.getTime()
          .getTime()), left.y)));
    }
  }
}
