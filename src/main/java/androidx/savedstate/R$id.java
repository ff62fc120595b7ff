package androidx.savedstate;

public final class R$id {

    public static final int a = 2131298902;

    /**
     * Private constructor stops instantiation; this class only holds constants.
     */
    private R$id() {
    }
}
