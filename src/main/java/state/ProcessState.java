package state;

import billingapi.Callback;

/**
 * The process-wide state handed to the purchase client's connect. FlatTable creates the shared
 * instance.
 */
public class ProcessState implements Callback {
    public static ProcessState instance;
}
