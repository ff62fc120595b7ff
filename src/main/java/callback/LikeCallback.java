/*
 * A callback with two outcomes: onSuccess with the count, or onFailure with the exception.
 */
package callback;

/**
 * Result of a community back-end call that returns a count (likes, members).
 */
public interface LikeCallback {
    void onSuccess(int count);

    void onFailure(Exception e);
}
