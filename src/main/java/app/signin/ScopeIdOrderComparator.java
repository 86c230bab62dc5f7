package app.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Same ordering as ScopeIdComparator: Scope objects compared by their scopeUri field.
 */
public final class ScopeIdOrderComparator implements Comparator {
    @Override
    public final int compare(final Object firstScope, final Object secondScope) {
        Scope scop1 = (Scope) firstScope;
        Scope scop2 = (Scope) secondScope;
        return scop1.scopeUri.compareTo(scop2.scopeUri);
    }
}
