/*
 * Plain mutable holder pairing a community id with a message id; both fields stay null until set,
 * and the setters store any value without checks.
 */
package model;

/**
 * A like the signed-in user gave to a community message (messageId: the message's timestamp).
 */
public class MessageLike {
    private String communityId;
    private String messageId;

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
