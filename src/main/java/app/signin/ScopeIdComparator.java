package app.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Orders Scope objects by the natural ordering of their scopeUri field; any non-Scope argument throws
 * ClassCastException.
 */
public final class ScopeIdComparator implements Comparator {
    public static final ScopeIdComparator INSTANCE = new ScopeIdComparator();

    @Override
    public final int compare(final Object firstScope, final Object secondScope) {
        Scope scop1 = (Scope) firstScope;
        Scope scop2 = (Scope) secondScope;
        return scop1.scopeUri.compareTo(scop2.scopeUri);
    }
}
