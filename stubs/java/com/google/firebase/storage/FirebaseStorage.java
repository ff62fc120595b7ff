package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage is not served): a bucket whose
 * objects live in the store of the back-end stand-in, reached over HTTP at the bucket's URL.
 */
public class FirebaseStorage {
    private final String bucketUrl;

    private FirebaseStorage(String bucketUrl) {
        this.bucketUrl = bucketUrl.endsWith("/") ? bucketUrl : bucketUrl + "/";
    }

    public static FirebaseStorage getInstance(String bucketUrl) {
        return new FirebaseStorage(bucketUrl);
    }

    public StorageReference getReference() {
        return new StorageReference(bucketUrl, "");
    }
}
