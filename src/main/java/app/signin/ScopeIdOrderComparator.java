package app.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Same ordering as ScopeIdComparator: Scope objects compared by their c field.
 */
public final class ScopeIdOrderComparator implements Comparator {
    @Override
    public final int compare(final Object firstScope, final Object secondScope) {
        Scope scop1 = (Scope) firstScope;
        Scope scop2 = (Scope) secondScope;
        return scop1.c.compareTo(scop2.c);
    }
}
