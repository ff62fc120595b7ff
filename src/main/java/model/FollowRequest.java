/*
 * Immutable holder filled once by its constructor, which CommunityApi.getJoinRequests calls for
 * each array element. No field is checked, so values are kept exactly as parsed.
 */
package model;

/**
 * A join request: the user with userId (userName, userImage) invites the signed-in user into a community.
 */
public class FollowRequest {
    private final String communityId;
    private final String communityName;
    private final String description;
    /**
     * Null when the reply had no imagePath, unlike userImage, which is then an empty string.
     */
    private final String imagePath;
    private final String userId;
    private final String userName;
    private final String userImage;

    /**
     * Takes seven strings with no type to tell them apart. getJoinRequests passes them in declared
     * order, so a reordering here must be matched there.
     */
    public FollowRequest(String communityId, String communityName, String description, String imagePath,
                         String userId, String userName, String userImage) {
        this.communityId = communityId;
        this.communityName = communityName;
        this.description = description;
        this.imagePath = imagePath;
        this.userId = userId;
        this.userName = userName;
        this.userImage = userImage;
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getCommunityName() {
        return communityName;
    }

    public String getDescription() {
        return description;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImage() {
        return userImage;
    }
}
