/*
 * Plain bean of a community id and a timestamp string; both stay null until set, and nothing here
 * parses or checks the timestamp.
 */
package model;

/**
 * When the signed-in user last viewed a community's chat, in epoch milliseconds as a string.
 */
public class LastViewedTimeStamp {
    private String communityId;
    private String timeStamp;

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
