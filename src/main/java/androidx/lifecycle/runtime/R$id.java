/*
 * Holds one compile-time integer id constant; the class cannot be instantiated.
 */
package androidx.lifecycle.runtime;

public final class R$id {

    public static final int view_tree_lifecycle_owner = 2131298900;

    private R$id() {
    }
}
