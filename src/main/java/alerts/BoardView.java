/*
 * Draws a flat int array of coloured polygons and single points onto the canvas, and can then
 * overlay a pixel bitmap. setData supplies the array and the board width, and it must run before
 * the first onDraw. onDraw walks the array section by section, building each shape in the reusable
 * polyPath and painting it with the static paint. setPixel writes into the static pixels buffer
 * that the constructor sizes and clears, and onDraw turns that buffer into a bitmap while
 * bitmapPending is true. Each draw also writes the select and trshow preferences through
 * savePreference and reads lipos.
 */
package alerts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.view.View;

public final class BoardView extends View {
    public final Path polyPath;
    /**
     * Shared by every BoardView, so colour, style and stroke width carry from one section, frame
     * or view into the next. A section whose material is outside 0 to 4 therefore strokes in its
     * fill colour with the previous stroke width.
     */
    public static final Paint paint;
    public boolean bitmapPending;
    public Activity activity;
    public int pointCount;
    /**
     * Scratch storage for the current section's coordinates; with 64 slots a section can hold at
     * most 64 points.
     */
    public final int points[][];
    /**
     * Repeating sections of [count N, material, A, R, G, B, then N x,y pairs]; a count of 0 ends
     * the list before the array does.
     */
    public int drawData[];

    /* Native Bibliothek laden */
    static {
        // Runs once, when the class is first used, so every instance shares the library and the
        // one paint.
        System.loadLibrary("My3D");
        paint = new Paint();
    }

    /**
     * Row-major ARGB buffer that onDraw reads as a bitmap boardHeight wide and boardWidth high. It
     * is reallocated only when too small, so it can be longer than the current board.
     */
    public static int pixels[] = null;
    public static short boardWidth;
    public static short boardHeight;

    /**
     * Height comes before width here. A height of 0 or less leaves the static board size and pixel
     * buffer as they were.
     */
    public BoardView(Activity activityr, short board_heightr, short board_widthr) {

        super(activityr);

        this.polyPath = new Path();
        this.bitmapPending = false;
        this.points = new int[64][2];

        paint.setAntiAlias(true);
        this.activity = activityr;

        if (board_heightr > 0) {
            boardHeight = board_heightr;
            boardWidth = board_widthr;
            // Array neu anlegen, wenn mehr Pixel verlangt werden
            if (pixels == null || pixels.length < boardHeight * boardWidth)
                pixels = new int[boardHeight * boardWidth];
            // Clears only the first height*width entries; 0 has zero alpha, so the bitmap stays
            // transparent until setPixel writes.
            for (int i = 0; i < boardHeight * boardWidth; i++)
                pixels[i] = 0x000000;
        } // if
    } // public BoardView
    
    @Override
    public final void onDraw(Canvas canvas) {

        // Reset on every draw; it becomes 2 again only if a section in this pass has material 1 or
        // 2.
        savePreference("select", "0");
        final boolean showPoints = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("lipos", "").equals("1");

        int color = 0;
        int drawCount = 0;
        // A section spans 2N+6 ints. Example N=3: drawSectionCount is 10, the colour bytes sit at
        // offsets 2 to 5, the points at offsets 6 to 11, and drawCount advances by 12. The array
        // must end on a section boundary or with a 0 count.
        while (drawCount < drawData.length) {
            // Neues Linienset anlegen
            this.pointCount = 0;
            // Anzahl 0 markiert das Listenende
            final int drawSectionCount = (this.drawData[drawCount] << 1) + 4;
            if (drawSectionCount == 4)
                break;
            int material = this.drawData[drawCount + 1];
            for (int drawListCount = 0; drawListCount < drawSectionCount; drawListCount = drawListCount + 2) {
                // Farbe aus den ersten vier Werten
                if (drawListCount == 0) {
                    // Each int is masked to its low byte, so 0x1FF contributes 0xFF.
                    color = ((this.drawData[drawCount + 2] & 0xFF) << 24) + ((this.drawData[drawCount + 3] & 0xFF) << 16)
                            + ((this.drawData[drawCount + 4] & 0xFF) << 8) + (this.drawData[drawCount + 5] & 0xFF);
                }
                // danach x und y
                if (drawListCount > 3) {
                    // Step 4 reads the first pair at drawData[drawCount+6], and the steps run up
                    // to 2N+2, giving exactly N points.
                    this.points[this.pointCount][0] = this.drawData[drawCount + 2 + drawListCount];
                    // y is mirrored against boardWidth; with boardWidth 480, a stored 30 is drawn
                    // at 450.
                    this.points[this.pointCount][1] = boardWidth - this.drawData[drawCount + 3 + drawListCount];
                    this.pointCount++;
                }
            } // for
            // Bei mehr als einer Koordinate
            if (this.pointCount > 1) {
                boolean firstLine = true;
                for (int i = 0; i < this.pointCount; i++)
                    // gehts zur ersten Koordinate
                    if (firstLine) {
                        // Wird im Pfad vermerkt
                        this.polyPath.moveTo(this.points[i][0], this.points[i][1]);
                        // alle weiteren als Linie verbunden
                        firstLine = false;
                    } else
                        this.polyPath.lineTo(this.points[i][0], this.points[i][1]);
            }
            // Fläche in der Farbe füllen
            paint.setColor(color);
            // Only shapes with two or more points get a fill; a single point is never filled here.
            if (this.pointCount > 1) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(this.polyPath, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            // in Abhängigkeit vom Typ die Kontur einstellen
            switch (material) {
                case 0:
                    // Schwarz, dünn
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(2);
                    break;
                case 1:
                    // Rot, dünn
                    paint.setColor(Color.RED);
                    paint.setStrokeWidth(3);
                    // Materials 1 and 2 leave select at 2 after this draw.
                    savePreference("select", "2");
                    break;
                case 2:
                    // Rot, dick
                    paint.setColor(Color.RED);
                    paint.setStrokeWidth(9);
                    savePreference("select", "2");
                    break;
                case 3:
                    // Blau
                    paint.setColor(Color.BLUE);
                    paint.setStrokeWidth(5);
                    break;
                case 4:
                    // Schwarz
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(3);
                    break;
            } // switch
            // Kontur bei mehreren Koordinaten, sonst Punkt als Kreis
            if (this.pointCount > 1)
                canvas.drawPath(this.polyPath, paint);
            else if (showPoints) {
                // Farbe deckend machen, RGB-Werte bleiben erhalten
                color = (color | 0xFF000000);
                // A single point is drawn only when lipos is 1, as a black ring of radius 12.
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                if (material == 3)
                    paint.setStrokeWidth(2);
                canvas.drawCircle(this.points[0][0], this.points[0][1], 12, paint);
                // Bei Typ 3 Punkt in Farbe füllen
                if (material == 3) {
                    // The fill uses the section colour forced opaque, at radius 11 so it stays
                    // inside the ring.
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(this.points[0][0], this.points[0][1], 11, paint);
                } // if
            } // else if

            // The path is reset only when it was built, so every section starts from an empty
            // path.
            if (this.pointCount > 1)
                this.polyPath.rewind();
            // Nächster Abschnitt
            drawCount += drawSectionCount + 2;
        } // while (drawCount < drawData.length)
        // This class only ever clears bitmapPending. While it is true, the buffer is drawn over
        // all shapes at the top-left corner and trshow is set to 0.
        if (this.bitmapPending) {
            // Width and height are swapped to match the rotated layout that setPixel writes.
            int p_width = boardHeight, p_height = boardWidth;
            Bitmap bitmap = Bitmap.createBitmap(pixels, p_width, p_height, Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            savePreference("trshow", "0");
        } // if

    } // public final void onDraw(Canvas canvas)

    /**
     * Keeps the caller's array itself, so later changes to it appear on the next draw. It also
     * changes the static boardWidth used for mirroring and by setPixel, and cancels a pending
     * bitmap.
     */
    public final void setData(int[] drawData, short pb_widthr) {
        this.drawData = drawData;
        boardWidth = pb_widthr;
        this.bitmapPending = false;
    } // public final void setData

    public final void savePreference(String key, String value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor pref = sharedPrefs.edit();
        pref.putString(key, value);
        // commit writes synchronously, and its success result is ignored.
        pref.commit();
    } // public final void savePreference

    /**
     * index is row-major over a board boardWidth wide. The pixel goes to bitmap row
     * boardWidth-1-posx, column posy, and is forced opaque. Example boardWidth 4, boardHeight 3,
     * index 5: posx 1, posy 1, stored at 3*2+1 = 7. Index 0 first clears the whole board, so a
     * pass starting at 0 replaces the old image.
     */
    public static void setPixel(int index, int color) {

        if (index == 0) {
            for (int i = 0; i < boardHeight * boardWidth; i++)
                pixels[i] = 0x00000000;
        } // if

        int posx = index % boardWidth;
        int posy = index / boardWidth;
        pixels[boardHeight * (boardWidth - 1 - posx) + posy] = 0xFF000000 | color;

    } // public static void setPixel

    /**
     * Returns true after the base call, so every click counts as handled.
     */
    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    } // public final boolean performClick

} // public final class BoardView extends View
