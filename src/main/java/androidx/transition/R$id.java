/*
 * Holds four compile-time integer id constants; the private constructor prevents any instances.
 */
package androidx.transition;

public final class R$id {
    public static final int a = 2131298176;
    public static final int b = 2131298518;
    public static final int c = 2131298519;
    public static final int d = 2131298522;

    private R$id() {
    }
}
