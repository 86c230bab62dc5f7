/*
 * Reposts itself on the editor view every 32 ms until removed.
 */
package ddd.dispair.eu;

public final class SculptureEditorRepeater implements Runnable {

    @Override
    public final void run() {
        SculptureEditor.editorView.postDelayed(this, 32L);
    }
}
