/*
 * Holds one compile-time integer id constant; the class cannot be instantiated.
 */
package androidx.savedstate;

public final class R$id {

    public static final int view_tree_saved_state_registry_owner = 2131298902;

    private R$id() {
    }
}
