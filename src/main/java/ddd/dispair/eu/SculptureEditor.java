/*
 * Full-screen activity that draws a shape's points in a GraphView and lets the user drag one point
 * at a time. All its state is static and must hold values when onCreate runs, and the touch
 * handler edits the point lists in place. Each point holds four ints: a leading value left
 * untouched, an x offset from the right edge, a height and a sign of 1 or -1. A drag picks the
 * nearest point, rewrites it on each move and rebuilds the path, and release clears the selection.
 */
package ddd.dispair.eu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import alerts.GraphView;
import alerts.StatusDialog;
import base.BaseActivity;

import java.util.List;

public class SculptureEditor extends BaseActivity {

    public static GraphView editorView;

    public static List<List<Integer>> points;

    public static short statusBarHeight, offsetX, spareA, spareB, editMode, viewHeight, viewWidth, baseX, baseY;

    public static int shapeType;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // FEATURE_NO_TITLE must be requested before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.sculpture_editor);
        new StatusDialog().showStatus(this, "editor", R.style.AlertConfirm);
        editorView = new GraphView(this,
                shapeType,
                editMode,
                viewWidth,
                viewHeight,
                baseX,
                baseY);
        editorView.setBackgroundColor(Color.WHITE);
        ((RelativeLayout) findViewById(R.id.sculpture_editor)).addView(editorView);
        // The short result of buildPath becomes offsetX, which is subtracted whenever the touch
        // code maps a stored x to screen x.
        offsetX = editorView.buildPath(points, (short) -1);
        editorView.invalidate();
        // One shared instance lets a single removeCallbacks on release cancel every pending
        // repeat.
        final Runnable repeater = new SculptureEditorRepeater();
        editorView.setOnTouchListener(new View.OnTouchListener() {
            // needsSearch stays true until a gesture's first move has picked a point; lastX and
            // lastY start at -1 so the first rewrite runs regardless of position.
            boolean needsSearch = true;
            private short selectedIndex = 0, handleX, handleY, handleDir;
            float lastX, lastY;

            {
                lastX = -1f;
                lastY = -1f;
            }

            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                short index;
                short pointY;
                // -1 means nothing has been measured yet, so the first point becomes the
                // candidate, and ties keep the earlier one.
                double minDistance = -1;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (needsSearch) {
                        needsSearch = false;
                        // pick the point closest to where the drag started
                        short touchX = (short) event.getRawX();
                        short touchY = (short) (event.getRawY() - statusBarHeight);
                        index = 0;
                        for (short i = 0; i < points.size(); i++) {
                            pointY = (short) points.get(i).get(3).intValue();
                            // A point's screen x is viewWidth minus its stored x minus offsetX,
                            // and its screen y is baseY minus height times sign.
                            short deltaX = (short) (touchX - (short) (viewWidth - points.get(i).get(1) - offsetX));
                            short pointBaseY = (short) (baseY - points.get(i).get(2) * pointY);
                            double distance = Math.pow(Math.abs(deltaX), 2.0) + Math.pow(Math.abs(touchY - pointBaseY), 2.0);
                            if (minDistance < 0 || distance < minDistance) {
                                minDistance = distance;
                                index = i;
                            }
                        }
                        selectedIndex = index;
                    } else if (lastX == -1 || lastX != event.getX() || lastY != event.getY()) {
                        // Removes indices 3, 2 and 1 from the top down so each stays valid; the
                        // short widens to int, so remove(int) is chosen over remove(Object), and
                        // element 0 survives.
                        for (index = 3; index > 0; index--) points.get(selectedIndex).remove(index);
                        // With viewWidth 800, raw x 700 and offsetX 20 the stored x is 80; a
                        // negative result becomes 2.
                        handleX = (short) (viewWidth - (short) event.getRawX() - offsetX);
                        if (handleX < 0) handleX = 2;
                        // Shape 14 pins the first and last points at x 0.
                        if (shapeType == 14
                                && (selectedIndex <= 0 || selectedIndex >= points.size() - 1)) points.get(selectedIndex).add(0);
                        else points.get(selectedIndex).add((int) handleX);
                        // With viewHeight 600, raw y 200 and statusBarHeight 40, pointY is 440;
                        // against baseY 300 that stores height 140 with sign 1, while at or below
                        // baseY the sign is -1.
                        pointY = (short) (viewHeight - (short) event.getRawY() + statusBarHeight);
                        if (pointY > baseY) {
                            handleY = (short) Math.abs(viewHeight - (short) event.getRawY() - baseY + statusBarHeight);
                            handleDir = 1;
                        } else {
                            handleY = (short) Math.abs(baseY + (short) event.getRawY() - viewHeight - statusBarHeight);
                            handleDir = -1;
                        }
                        if (shapeType == 14 && editMode == 1) {
                            // end points and their neighbours move together
                            if (selectedIndex == 0 || selectedIndex == points.size() - 1) {
                                if (selectedIndex > 0) index = (short) (points.size() - 2);
                                else index = 1;
                                // Index 3 goes before 2 so the second removal still hits the old
                                // height.
                                points.get(index).remove(3);
                                points.get(index).remove(2);
                                points.get(index).add((int) handleY);
                                points.get(index).add((int) handleDir);
                            }
                            // Reading back the neighbour's just-written pair gives the selected
                            // end point the same height and sign.
                            if (selectedIndex == 0) {
                                handleY = (short) points.get(1).get(2).intValue();
                                handleDir = (short) points.get(1).get(3).intValue();
                            } else if (selectedIndex == points.size() - 1) {
                                handleY = (short) points.get(points.size() - 2).get(2).intValue();
                                handleDir = (short) points.get(points.size() - 2).get(3).intValue();
                            } else if (selectedIndex == 1 || selectedIndex == points.size() - 2) {
                                // Dragging an inner neighbour of an end copies its new height and
                                // sign onto that end point.
                                if (selectedIndex > 1) index = (short) (points.size() - 1);
                                else index = 0;
                                points.get(index).remove(3);
                                points.get(index).remove(2);
                                points.get(index).add(Integer.valueOf(handleY));
                                points.get(index).add(Integer.valueOf(handleDir));
                            }
                        }
                        points.get(selectedIndex).add((int) handleY);
                        points.get(selectedIndex).add((int) handleDir);
                        editorView.buildPath(points, selectedIndex);
                        editorView.invalidate();
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    view.postDelayed(repeater, ViewConfiguration.getLongPressTimeout());
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Release or cancel rebuilds with the last selection, then clears it so the
                    // next drag searches again.
                    editorView.buildPath(points, selectedIndex);
                    editorView.invalidate();
                    view.removeCallbacks(repeater);
                    needsSearch = true;
                    selectedIndex = 0;
                }
                // Returning true consumes the down event, which keeps the later move and up events
                // coming here.
                return true;
            }
        });
    }

    // -----------------------------------------------------------------------------------

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ObjectDialog.refreshValues();
    }

    // -----------------------------------------------------------------------------------

    @Override
    public final void onResume() {
        super.onResume();
        // Rebuilds with -1 in place of a point index, as onCreate does.
        editorView.buildPath(points, (short) -1);
        editorView.invalidate();
    }
}
