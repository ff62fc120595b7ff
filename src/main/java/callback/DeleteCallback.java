/*
 * A callback with two outcomes: onSuccess with no data, or onFailure with the exception.
 */
package callback;

/**
 * Result of a community back-end call that returns nothing.
 */
public interface DeleteCallback {
    void onSuccess();

    void onFailure(Exception e);
}
