/*
 * Holds one album's id, name, cover path and size text. Identity rests on bucketId alone, so
 * equals and hashCode treat two entries with the same id as one, whatever their names or paths.
 */
package com.brivinor.photoprint.entity;

public class BucketEntry {
    /**
     * 相册ID
     */
    public int bucketId;
    /**
     * 相册名称
     */
    public String bucketName;
    /**
     * 相册封面路径
     */
    public String bucketUrl = null;
    /**
     * 相册大小
     */
    public String bucketSize = "";

    /**
     * The size defaults to "0" here, and the name passes through ensureNotNull so it is never
     * null.
     */
    public BucketEntry(int _id, String name, String fileUrl) {
        this.bucketId = _id;
        this.bucketName = ensureNotNull(name);
        this.bucketUrl = fileUrl;
        this.bucketSize = "0";
    }

    public BucketEntry(int _id, String name, String fileUrl, String size) {
        this.bucketId = _id;
        this.bucketName = ensureNotNull(name);
        this.bucketUrl = fileUrl;
        this.bucketSize = size;
    }

    @Override
    public int hashCode() {
        return bucketId;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof BucketEntry) {
            BucketEntry b = (BucketEntry) object;
            return bucketId == b.bucketId;
        }
        return false;
    }

    /**
     * Maps null to the empty string and returns any other value unchanged.
     */
    public static String ensureNotNull(String value) {
        return value == null ? "" : value;
    }

}
