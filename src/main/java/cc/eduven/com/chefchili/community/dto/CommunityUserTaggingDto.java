/*
 * An immutable value holding a member's id, display name and image reference exactly as given; no
 * field is checked for null or empty.
 */
package cc.eduven.com.chefchili.community.dto;

/**
 * A community member who can be tagged in a message.
 */
public class CommunityUserTaggingDto {
    /**
     * Compared with the signed-in id, ignoring case, to decide whether the user is a member of a
     * community.
     */
    private final String userId;
    private final String userName;
    private final String userImage;

    public CommunityUserTaggingDto(String userId, String userName, String userImage) {
        this.userId = userId;
        this.userName = userName;
        this.userImage = userImage;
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
