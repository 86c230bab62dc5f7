/*
 * Draws a profile polygon from a list of data rows over a 10-pixel grid. It also shades a band
 * between part of the outline and the right edge, and can show a two-line label for one
 * highlighted row. buildPath turns each row into a screen point, filling gridPath and pointList
 * and setting the label. onDraw calls buildPath again from the stored dataRows whenever pointList
 * is null, which it always is after a draw, because onDraw empties pointList and reuses gridPath
 * for the grid lines. The static mode and the variant decide the horizontal offset and how the
 * first and last rows are placed.
 */
package alerts;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import ddd.dispair.eu.R;

import java.util.ArrayList;
import java.util.List;

public final class GraphView extends View {
    public final TextPaint textPaint;
    public final Paint fillPaint;
    public final Path gridPath;
    public final Path barPath;
    public Activity activity;
    /**
     * Static, so constructing another GraphView changes the mode that every instance's buildPath
     * uses.
     */
    public static int mode;
    public final short variant;
    /**
     * -1 matches no row, so buildPath sets no label.
     */
    public short highlightIndex = -1;
    public String title = null;
    public String subtitle = null;
    public short textY;
    public final short width;
    public final short height;
    public final short gridStartX;
    public final short gridStartY;
    public final short offsetX;
    /**
     * One [x, y] screen point per row, built alongside gridPath; null tells onDraw to rebuild.
     */
    public ArrayList<List<Integer>> pointList = null;
    public List<List<Integer>> dataRows = null;

    /**
     * offsetX depends on the mode. Mode 14 with unequal sides gives (width - height/2)/2, e.g. 350
     * for width 1000 and height 600. Mode 15 with width greater than height gives (width -
     * height)/2, i.e. 200 for the same size. Every other case, including a square view, gives 0.
     */
    public GraphView(Activity graphActivity, int graphMode, short selectedVariant, short width, short height, short gridStartX, short gridStartY) {

        super(graphActivity);

        this.fillPaint = new Paint();
        this.textPaint = new TextPaint();
        this.gridPath = new Path();
        this.barPath = new Path();

        this.fillPaint.setAntiAlias(true);

        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(0xFFAA4444);
        this.textPaint.setTextSize(40f);
        this.textPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        this.activity = graphActivity;
        mode = graphMode;
        this.variant = selectedVariant;
        this.width = width;
        this.height = height;
        this.gridStartX = gridStartX;
        this.gridStartY = gridStartY;
        // Horizontaler Versatz abhängig vom Modus
        if (width < height && mode == 14  ||
            width > height && mode == 14  )
            this.offsetX = (short)((width - height / 2) / 2);
        else if (width > height && mode == 15)
            this.offsetX = (short)((width - height) / 2);
        else this.offsetX = 0;

    } // public GraphView

    /**
     * Order matters: the band is filled first, then the profile polygon over it, then the grid
     * lines on top, and the label last.
     */
    @Override
    public final void onDraw(Canvas canvas) {

        // Wenn kein Pfad erstellt wurde
        if (this.pointList == null) {
            // wird der Pfad neu erstellt
            this.buildPath(this.dataRows, this.highlightIndex);
        } // if (this.pointList == null)

        // Balken malen
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(0xFFC0C0FF);
        // Finds the extreme points. min is the smallest y, with ties going to the smaller x. max
        // is the largest y, with ties also going to the smaller x. On exact ties the first point
        // found is kept. Both stay 0 for an empty or one-point list, so no band is drawn.
        short localMinIndex = 0;
        short localMaxIndex = 0;
        if (this.pointList != null) {
            for (short i = 0; i < this.pointList.size(); i++) {
                if (i < 1) {
                    localMaxIndex = 0;
                    localMinIndex = 0;
                } else {
                    // Point i is tested as a new maximum only when it is not before the current
                    // minimum in (y, then x) order.
                    if (this.pointList.get(i).get(1) >= this.pointList.get(localMinIndex).get(1) &&
                        (this.pointList.get(i).get(1).intValue() != this.pointList.get(localMinIndex).get(1) ||
                        this.pointList.get(i).get(0) >= this.pointList.get(localMinIndex).get(0))) {
                        if (this.pointList.get(i).get(1) > this.pointList.get(localMaxIndex).get(1)  ||
                            this.pointList.get(i).get(1).intValue() == this.pointList.get(localMaxIndex).get(1) &&
                            this.pointList.get(i).get(0) < this.pointList.get(localMaxIndex).get(0))
                            localMaxIndex = i;
                    } else
                        localMinIndex = i;
                }
            } // for
        }
        // Indizes in aufsteigende Reihenfolge bringen
        if (localMaxIndex < localMinIndex) {
            // Swapped so the loop below runs forward between the two extremes, whichever of them
            // comes first in the list.
            short localRound = localMaxIndex;
            localMaxIndex = localMinIndex;
            localMinIndex = localRound;
        }

        // Each step fills a quadrilateral from the right edge at width-offsetX to points i and i+1
        // and back. Example min 2, max 5: three quads, for rows 2-3, 3-4 and 4-5.
        for (short i = localMinIndex; i < localMaxIndex; ++i) {
            this.barPath.moveTo(this.width - this.offsetX, this.pointList.get(i).get(1));
            this.barPath.lineTo(this.pointList.get(i).get(0), this.pointList.get(i).get(1));
            this.barPath.lineTo(this.pointList.get(i + 1).get(0), this.pointList.get(i + 1).get(1));
            this.barPath.lineTo(this.width - this.offsetX, this.pointList.get(i + 1).get(1));
            this.barPath.close();
            canvas.drawPath(this.barPath, this.fillPaint);
            this.barPath.rewind();
        } // for

        // Arraylist leeren, damit der Pfad beim nächsten Zeichnen neu erstellt wird
        if (this.pointList != null) {
            // Empties each inner list and then the outer list from the end backwards, so removal
            // by index never shifts the entries still to be visited.
            for (int i = this.pointList.size() - 1; i > -1; i--) {
                for (int n = 1; n > -1; n--)
                    this.pointList.get(i).remove(n);
                this.pointList.remove(i);
            } // for
        } // if
        // Null forces buildPath on the next draw; this is needed because the grid loops below
        // overwrite gridPath.
        this.pointList = null;

        // Pfad der Konstruktion füllen
        this.fillPaint.setColor(0xFFA0A0FF);
        // At this point gridPath still holds the closed profile from buildPath.
        canvas.drawPath(this.gridPath, this.fillPaint);
        // Dickere Konturlinien
        this.fillPaint.setStrokeWidth(8);
        this.fillPaint.setStyle(Paint.Style.STROKE);
        this.fillPaint.setColor(0xFF404066);
        canvas.drawPath(this.gridPath, this.fillPaint);
        
        this.fillPaint.setColor(0xFF404044);
        // Vertikale- und horizontale Linien malen
        for (int y = this.gridStartY; y < this.height; y += 10) {
            // Lines every 10 px from gridStartY downwards: 5 px at gridStartY itself, 3 px where
            // y+3 lies within 5 of 1.5 times gridStartY, and 1 px otherwise. Example gridStartY
            // 200: 300 gives |303-300| = 3, so 3 px; 290 gives 7, so 1 px.
            if (y == this.gridStartY)
                this.fillPaint.setStrokeWidth(5);
            else if (Math.abs(y + 3 - (this.gridStartY / 2 + this.gridStartY)) < 5)
                this.fillPaint.setStrokeWidth(3);
            else this.fillPaint.setStrokeWidth(1);

            // Pfad zurücksetzen
            this.gridPath.rewind();
            this.gridPath.moveTo(0, y);
            this.gridPath.lineTo(this.width, y);
            canvas.drawPath(this.gridPath, this.fillPaint);
        } // for
        // von Mitte bis oben
        for (int y = this.gridStartY - 10; y > 0; y -= 10){
            // Above gridStartY the line nearest half of gridStartY is 3 px, e.g. 100 for
            // gridStartY 200; the loop stops before y reaches 0.
            if (Math.abs(y + 3 - this.gridStartY / 2) < 5)
                this.fillPaint.setStrokeWidth(3);
            else this.fillPaint.setStrokeWidth(1);

            this.gridPath.rewind();
            this.gridPath.moveTo(0, y);
            this.gridPath.lineTo(this.width, y);
            canvas.drawPath(this.gridPath, this.fillPaint);
        } // for

        for (int x = this.gridStartX; x < this.width; x += 10) {
            // Vertical lines use the same width rules around gridStartX, first rightwards and then
            // leftwards from it.
            if (x == this.gridStartX)
                this.fillPaint.setStrokeWidth(5);
            else if (Math.abs(x + 3 - (this.gridStartX / 2 + this.gridStartX)) < 5)
                this.fillPaint.setStrokeWidth(3);
            else this.fillPaint.setStrokeWidth(1);

            this.gridPath.rewind();
            this.gridPath.moveTo(x, 0);
            this.gridPath.lineTo(x, this.height);
            canvas.drawPath(this.gridPath, this.fillPaint);
        } // for
        // von Mitte bis links
        for (int x = this.gridStartX - 10; x > 0; x -= 10){
            if (Math.abs(x + 3 - this.gridStartX / 2) < 5)
                this.fillPaint.setStrokeWidth(3);
            else this.fillPaint.setStrokeWidth(1);

            this.gridPath.rewind();
            this.gridPath.moveTo(x, 0);
            this.gridPath.lineTo(x, this.height);
            canvas.drawPath(this.gridPath, this.fillPaint);
        } // for

        // Only title is checked, because buildPath sets subtitle together with it; the subtitle
        // goes 80 px lower.
        if (this.title != null) {
            canvas.drawText(this.title, 32, this.textY, this.textPaint);
            canvas.drawText(this.subtitle, 32, this.textY + 80, this.textPaint);
        } // if
    } // onDraw

    /**
     * Each row needs at least four values: index 1 is the distance from the right edge, and index
     * 2 times index 3 is the height above gridStartY. Example: with width 1000, offsetX 350 and
     * gridStartY 600, values 50, 4 and 10 give x = 600 and y = 560. The method stores the rows and
     * the highlight index so that onDraw can rebuild, and it returns offsetX.
     */
    public final short buildPath(List<List<Integer>> dataRows, short highlightIndex) {

        // Leere Punktliste anlegen
        this.pointList = new ArrayList<>();

        // Im Modus 14 mit Variante 1 werden die Randpunkte von ihren Nachbarn übernommen
        final boolean shortestAxis = mode == 14 && this.variant == 1;
        // Rewinding first discards the grid lines that the previous draw left in gridPath.
        this.gridPath.rewind();

        this.highlightIndex = highlightIndex;
        this.dataRows = dataRows;
        if (dataRows != null) {
            for (int i = 0; i < dataRows.size(); i++) {

                short blockFactor;
                float pointY;
                // With shortestAxis, row 0 takes its height from row 1 and the last row takes it
                // from the row before it, while x always comes from the row itself; this needs at
                // least two rows.
                if (!shortestAxis) {
                    // Index 3 is narrowed to short, so values outside that range wrap.
                    blockFactor = (short)((int)dataRows.get(i).get(3));
                    pointY = this.gridStartY - (int)dataRows.get(i).get(2) * blockFactor;
                } else if (i == 0) {
                        blockFactor = (short)((int)dataRows.get(1).get(3));
                        pointY = this.gridStartY - (int)dataRows.get(1).get(2) * blockFactor;
                } else if (i == dataRows.size() - 1) {
                    blockFactor = (short)((int)dataRows.get(dataRows.size() - 2).get(3));
                    pointY = this.gridStartY - (int)dataRows.get(dataRows.size() - 2).get(2) * blockFactor;
                } else {
                    blockFactor = (short)((int)dataRows.get(i).get(3));
                    pointY = this.gridStartY - (int)dataRows.get(i).get(2) * blockFactor;
                } // else if

                // Erster Punkt beginnt den Pfad, alle weiteren werden als Linie verbunden
                if (i == 0)
                    this.gridPath.moveTo(this.width - (int)dataRows.get(i).get(1) - this.offsetX, pointY);
                else
                    this.gridPath.lineTo(this.width - (int)dataRows.get(i).get(1) - this.offsetX, pointY);

                this.pointList.add(new ArrayList<>());
                this.pointList.get(i).add(this.width - (int)dataRows.get(i).get(1) - this.offsetX);
                this.pointList.get(i).add((int)pointY);                                                          // [x,y]

                // Bei markiertem Balken wird dessen Wert angezeigt
                if (i == highlightIndex) {
                    // For the edge rows under shortestAxis, index 2 is the row's own value but
                    // blockFactor is the neighbour's. When no row matches, title and subtitle keep
                    // whatever an earlier call set.
                    this.title = this.activity.getResources().getString(R.string.radi) + ": " + String.valueOf((int) dataRows.get(i).get(1));
                    this.subtitle = this.activity.getResources().getString(R.string.zlev) + ": " + String.valueOf((int) dataRows.get(i).get(2) * blockFactor);
                    // Textposition abhängig von der Blockhöhe
                    double yFactor = 0.05;
                    // A factor of 1 places the label near the bottom and any other factor near the
                    // top; height 600 gives 534 or 30.
                    if (blockFactor == 1)
                        yFactor = 0.89;

                    this.textY = (short) (yFactor * this.height);
                } // if
            } // for
        } // if

        // Closing joins the last point to the first so that onDraw fills a polygon; with no rows
        // the path stays empty.
        this.gridPath.close();

        return this.offsetX;
    } // buildPath

    @Override
    public final boolean performClick() {
        // Returns true after the base call, so every click counts as handled.
        super.performClick();
        return true;
    } // performClick

} // public final class GraphView extends View
