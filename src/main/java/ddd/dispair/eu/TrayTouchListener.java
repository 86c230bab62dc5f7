/*
 * Maps each touch-down on the main view to a screen zone, measured in multiples of the owner's
 * halfWidth and halfHeight, with y counted from the top after subtracting the delta pref. Corner
 * zones open one dialog each, closing the earlier instance first, and the first matching branch
 * wins. Any other down closes the dialogs, sets at most one of the turn, augen and zoom steps and,
 * when trayce and trshow are both "0", refreshes the view and schedules the long-press task.
 * Nothing past the progress check runs unless lock is "unlocked".
 */
package ddd.dispair.eu;

import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import alerts.BoardView;

public final class TrayTouchListener implements View.OnTouchListener {

    public final DDD_Thailand owner;

    public final Runnable longPressTask;

    public TrayTouchListener(DDD_Thailand owner, Runnable longPressTask) {
        this.owner = owner;
        this.longPressTask = longPressTask;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        float rawY;
        view.performClick();
        // While the progress bar shows, the event is returned unconsumed and nothing else runs.
        if (owner.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) return false;
        if (owner.getPref("lock").equals("unlocked")) {
            if (owner.getPref("trayce").equals("0")) {
                // Pinch scaling is fed only while unlocked and trayce is "0", and it sees every
                // action, not only down and up.
                owner.scaleDetector.onTouchEvent(event);
            }
        }
        if (owner.getPref("lock").equals("unlocked")) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The delta pref is parsed as an integer and subtracted, so every rawY test below
                // is relative to that shifted origin.
                rawY = event.getRawY() - Integer.parseInt(owner.getPref("delta"));
                if (owner.getPref("select").equals("2")) owner.selectState = 2;
                else if (owner.getPref("select").equals("3")) owner.selectState = 0;
                if (owner.selectState == 1) {
                    // The y passed is height minus rawY, counted from the bottom; this branch runs
                    // on the down that follows arming in the bottom-left zone, then disarms.
                    DDD_Thailand.selectAt(owner, event.getRawX(), owner.height - rawY);
                    owner.selectState = 0;
                    return true;
                } else if (owner.getPref("trshow").equals("0") && event.getRawX() < owner.halfWidth * .5f && rawY > owner.halfHeight * 1.5f && rawY < owner.halfHeight * 1.75f) {
                    // This zone, with x under halfWidth/2 and y between 1.5 and 1.75 halfHeight,
                    // needs only trshow "0"; board sizes are then set crosswise, width as
                    // boardHeight and height as boardWidth.
                    DDD_Thailand.glView.invalidate();
                    BoardView.paint.setStyle(Paint.Style.FILL);
                    BoardView.boardHeight = owner.width;
                    BoardView.boardWidth = owner.height;
                    DDD_Thailand.glView.bitmapPending = true;
                    DDD_Thailand.glView.savePreference("trshow", "1");
                    view.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                    return true;
                } else if (owner.getPref("trayce").equals("0") && owner.getPref("trshow").equals("0") && event.getRawX() < owner.halfWidth / 2 && rawY < owner.halfHeight / 4) {
                    // Top-left zone: cloud storage opens a project dialog and anything else a
                    // local one, each replacing its earlier instance.
                    if (owner.getPref("storage").equals("cloud")) {
                        if (owner.projectDialog != null) owner.projectDialog.dismissDialog();
                        owner.projectDialog = new ProjectDialog(owner);
                    } else {
                        if (owner.localDialog != null) owner.localDialog.close();
                        owner.localDialog = new LocalDialog(owner);
                    }
                    return true;
                } else if (event.getRawX() < owner.halfWidth / 2 && rawY < owner.halfHeight / 2 && rawY > owner.halfHeight / 4) {
                    // The zone just below, with y between a quarter and a half of halfHeight,
                    // opens basics with no trayce or trshow check.
                    if (owner.basicsDialog != null) owner.basicsDialog.close();
                    owner.basicsDialog = new BasicsDialog(owner);
                    return true;
                } else if (owner.getPref("trayce").equals("0") && owner.getPref("trshow").equals("0") && event.getRawX() > owner.halfWidth * 1.5f && rawY < owner.halfHeight / 4) {
                    if (owner.objectDialog != null) owner.objectDialog.resetCells();
                    owner.objectDialog = new ObjectDialog(owner);
                    return true;
                } else if (owner.getPref("trayce").equals("0") && owner.getPref("trshow").equals("0") && event.getRawX() > owner.halfWidth * 1.5f && rawY > owner.halfHeight / 4 && rawY < owner.halfHeight / 2
                        && (owner.names = DDD_Thailand.getCopiesOf(owner)).length > 0) {
                    // names is assigned inside the condition only when the earlier tests pass, and
                    // an empty result lets the touch fall through to the steps.
                    if (owner.copiesDialog != null) owner.copiesDialog.reset();
                    owner.copiesDialog = new CopiesDialog(owner, owner.names);
                    return true;
                } else if (owner.getPref("trayce").equals("0") && owner.getPref("trshow").equals("0") && event.getRawX() < owner.halfWidth / 2 && rawY > owner.halfHeight * 1.75f) {
                    // Bottom-left zone: the first tap arms selectState 1 so the next down selects
                    // at its point; when selectState is 2 it opens the select dialog instead.
                    if (owner.selectState == 2) {
                        if (owner.selectDialog != null) owner.selectDialog.dismissDialog();
                        owner.selectDialog = new SelectDialog(owner, DDD_Thailand.getObjectsOf(owner));
                        return true;
                    } else {
                        owner.selectState = 1;
                        return true;
                    }
                } else if (owner.getPref("trayce").equals("0") && owner.getPref("trshow").equals("0") && owner.vertexIndices.length > 0 && event.getRawX() > owner.halfWidth * 1.5f && rawY > owner.halfHeight * 1.5f && rawY < owner.halfHeight * 1.75f) {
                    if (owner.traycingDialog != null) owner.traycingDialog.close();
                    owner.traycingDialog = new TraycingDialog(owner, owner.width, owner.height);
                    return true;
                } else if (owner.getPref("trayce").equals("0") && owner.getPref("trshow").equals("0") && (event.getRawX() > owner.halfWidth * 1.5f && rawY > owner.halfHeight * 1.75f)) {
                    if (owner.rotationDialog != null) owner.rotationDialog.reset();
                    owner.rotationDialog = new RotationDialog(owner);
                    return true;
                }
                // Falling through means no zone matched: every dialog is closed and its field
                // cleared, but the tracing dialog survives while trayce is not "0".
                if (owner.projectDialog != null) owner.projectDialog.dismissDialog();
                owner.projectDialog = null;
                if (owner.localDialog != null) owner.localDialog.close();
                owner.localDialog = null;
                if (owner.basicsDialog != null) owner.basicsDialog.close();
                owner.basicsDialog = null;
                if (owner.objectDialog != null) owner.objectDialog.resetCells();
                owner.objectDialog = null;
                if (owner.copiesDialog != null) owner.copiesDialog.reset();
                owner.copiesDialog = null;
                if (owner.rotationDialog != null) owner.rotationDialog.reset();
                owner.rotationDialog = null;
                if (owner.selectDialog != null) owner.selectDialog.dismissDialog();
                owner.selectDialog = null;
                if (owner.getPref("trayce").equals("0")) {
                    if (owner.traycingDialog != null) owner.traycingDialog.close();
                    owner.traycingDialog = null;
                }
                owner.augenStep = 0;
                owner.turnWStep = 0;
                owner.turnUStep = 0;
                owner.zoomStep = 0;
                if (owner.getPref("loaded").equals("nix")) {
                    // nothing loaded, nothing to move
                } else if (event.getRawX() < owner.halfWidth / 2) {
                    // Priority runs sides first, then the top and bottom bands, then the inner
                    // bands, then zoom; with halfWidth 540 and halfHeight 960, a touch at x 600, y
                    // 700 sets augenStep -1.
                    owner.turnUStep = -1;
                } else if (event.getRawX() > owner.halfWidth * 1.5f) {
                    owner.turnUStep = 1;
                } else if (rawY < owner.halfHeight / 2) {
                    owner.turnWStep = -1;
                } else if (rawY > owner.halfHeight * 1.5f) {
                    owner.turnWStep = 1;
                } else if (rawY > owner.halfHeight * .5f && rawY < owner.halfHeight * .75f) {
                    owner.augenStep = -1;
                } else if (rawY > owner.halfHeight * 1.25f && rawY < owner.halfHeight * 1.5f) {
                    owner.augenStep = 1;
                } else if (event.getRawX() > owner.halfWidth) {
                    // Exact boundary values such as rawY at 0.75 halfHeight fall through to zoom,
                    // which is chosen by the side of halfWidth that x lies on.
                    owner.zoomStep = 1;
                } else {
                    owner.zoomStep = -1;
                }
                if (owner.getPref("trayce").equals("0") && owner.getPref("trshow").equals("0")) {
                    DDD_Thailand.refreshView(owner);
                    // The long-press task is posted only here and in the bitmap branch, and
                    // removed on up.
                    view.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.removeCallbacks(longPressTask);
            }
        }
        return true;
    }
}
