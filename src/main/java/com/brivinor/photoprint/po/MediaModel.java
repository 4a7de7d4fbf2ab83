/*
 * Describes one media item in the t_media_model table: an original path and a replacement path,
 * location and time text, a dimension, upload counters and flags, and a foreign link to a
 * ShoppingCart. Equality and hashing use old_url only, so two models with the same original path
 * count as equal in sets and maps. Only old_url, new_url, status, location, time, time_id,
 * dimension and chooseSize travel through a Parcel, in that order. id, the upload counters and the
 * flags come back at their field defaults. getProgressShow turns the counters into a percentage.
 */
package com.brivinor.photoprint.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

/**
 * 媒体数据
 *
 */
@Table(name = "t_media_model")
public class MediaModel implements Parcelable {
    @Id
    int id;
    @Column(column = "time_id")
    public long time_id;

    @Column(column = "url")
    public String old_url = null;

    @Column(column = "new_url")
    public String new_url;

    /**
     * Transient, so it lives in memory only and is not stored as a column.
     */
    @Transient
    boolean isSelected;

    @Column(column = "status")
    public boolean status = false;

    @Column(column = "location")
    public String location = "栖霞";

    @Column(column = "time")
    public String time = "2014";

    @Column(column = "dimension")
    public int dimension = -1;

    /**
     * Not written to the Parcel.
     */
    public String degree;

    @Column(column = "upload_size")
    public int uploadSize = 0;

    @Column(column = "total_size")
    public int totalSize = 0;

    @Column(column = "choose_size")
    public int chooseSize;

    @Column(column = "is_success")
    boolean isSuccess = false;

    /**
     * Also transient, and starts true on every new object, including one rebuilt from a Parcel.
     */
    @Transient
    boolean canUpload = true;

    @Column(column = "is_uploading")
    boolean isUploading = false;

    @Column(column = "is_print")
    boolean isPrint = false;

    // -1 为未打印，0 为默认打印，非 0 即打印
    Long isPrintCount = -1l;

    public MediaModel() {
    }

    public MediaModel(String url, boolean status) {
        this.old_url = url;
        this.status = status;
    }

    /**
     * Prefers new_url once it is set, otherwise falls back to old_url. If both are null the result
     * is null.
     */
    public String getUploadUrl() {
        return new_url == null ? old_url : new_url;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        public MediaModel[] newArray(int i) {
            return new MediaModel[i];
        }

        public MediaModel createFromParcel(Parcel parcel) {
            MediaModel mMediaModel = new MediaModel(parcel);
            return mMediaModel;
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.old_url);
        dest.writeString(this.new_url);
        // status travels as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (this.status ? 1 : 0));
        dest.writeString(this.location);
        dest.writeString(this.time);
        dest.writeLong(this.time_id);
        dest.writeInt(this.dimension);
        dest.writeInt(this.chooseSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Any nonzero byte becomes status
     * true.
     */
    public MediaModel(Parcel parcel) {
        this.old_url = parcel.readString();
        this.new_url = parcel.readString();
        this.status = parcel.readByte() == 0 ? false : true;
        this.location = parcel.readString();
        this.time = parcel.readString();
        this.time_id = parcel.readLong();
        this.dimension = parcel.readInt();
        this.chooseSize = parcel.readInt();
    }

    /**
     * Hashes old_url only, to match equals. A null old_url gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((old_url == null) ? 0 : old_url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MediaModel other = (MediaModel) obj;
        // Two models whose old_url are both null are equal to each other.
        if (old_url == null) {
            if (other.old_url != null)
                return false;
        } else if (!old_url.equals(other.old_url))
            return false;
        return true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return old_url;
    }

    public void setUrl(String url) {
        this.old_url = url;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTime_id() {
        return time_id;
    }

    public void setTime_id(long time_id) {
        this.time_id = time_id;
    }

    /**
     * When isSuccess is true, uploadSize is first overwritten with totalSize, so the stored
     * counter changes as a side effect and the result is 100 if totalSize is positive. Otherwise
     * the result is uploadSize / totalSize as a float, times 100, truncated: 250 of 1000 gives 25.
     * With totalSize 0 the division gives NaN or infinity, which the int cast turns into 0 or
     * Integer.MAX_VALUE.
     */
    public int getProgressShow() {

        if (isSuccess) {
            uploadSize = totalSize;
        }

        return (int) (((float) uploadSize / totalSize) * 100);
    }

    /**
     * Stored through a shopping_cart_id column that links to a ShoppingCart row. It is not carried
     * in a Parcel.
     */
    @Foreign(column = "shopping_cart_id", foreign = "shopping_cart_id")
    public ShoppingCart uploadInfo;

    public ShoppingCart getUploadInfo() {
        return uploadInfo;
    }

    public void setUploadInfo(ShoppingCart uploadInfo) {
        this.uploadInfo = uploadInfo;
    }

    public int getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(int uploadSize) {
        this.uploadSize = uploadSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public void setUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    public boolean isCanUpload() {
        return canUpload;
    }

    public void setCanUpload(boolean canUpload) {
        this.canUpload = canUpload;
    }

    public boolean isPrint() {
        return isPrint;
    }

    public void setPrint(boolean isPrint) {
        this.isPrint = isPrint;
    }

    public String getOld_url() {
        return old_url;
    }

    public void setOld_url(String old_url) {
        this.old_url = old_url;
    }

    public String getNew_url() {
        return new_url;
    }

    public void setNew_url(String new_url) {
        this.new_url = new_url;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    /**
     * Returns the same static CREATOR that the platform uses to rebuild instances from a Parcel.
     */
    public static Creator<MediaModel> getCreator() {
        return CREATOR;
    }

    public Long getIsPrintCount() {
        return isPrintCount;
    }

    public void setIsPrintCount(Long isPrintCount) {
        this.isPrintCount = isPrintCount;
    }

}
