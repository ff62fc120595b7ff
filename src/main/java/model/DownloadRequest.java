/*
 * Plain bean pairing a community id with a message id; both stay null until their setters run.
 */
package model;

/**
 * A community message whose media the user has downloaded.
 */
public class DownloadRequest {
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
