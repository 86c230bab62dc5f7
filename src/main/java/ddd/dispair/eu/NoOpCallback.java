package ddd.dispair.eu;

import callbacks.Callback;

/**
 * Completion callback that intentionally does nothing when invoked.
 */
public final class NoOpCallback implements Callback {

    @Override
    public final void onComplete() {}
}
