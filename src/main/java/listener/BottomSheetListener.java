/*
 * The single method lets a lambda implement it; requestType values are not defined here.
 */
package listener;

/**
 * Hears which action was chosen in a bottom sheet for the item at a position.
 */
public interface BottomSheetListener {
    void onBottomSheetDismissed(int position, int requestType);
}
