/*
 * Holds one upload record as a plain mutable object: thirty-one private fields, three constructors
 * and a getter/setter pair for each field. No method checks, converts or links one value to
 * another, so any rule between fields must be kept by the caller. Every field except the index
 * within the upload set is a boxed type, so "not set" shows up as null rather than as a default
 * value.
 */
package com.synetro.android.daos;

public class AssetUpload {

    /**
     * Null until a constructor or setId supplies it, so callers can tell a record that has not
     * been given an id from one that has.
     */
    private Long id;
    
    private String uploadSetId;
    
    /**
     * This is the only primitive field, so it can never be null; it reads 0 when not set, which
     * looks the same as a real first position.
     */
    private int uploadSetIndex;
    
    private String uploadType;
    
    /**
     * The record and finish times are kept as Date objects, while timeTaken and timeModified below
     * are plain Long values, so the two groups are not interchangeable without conversion.
     */
    private java.util.Date createTime;
    
    private Integer imageManagerId;
    
    private String localFilePath;
    
    /**
     * Width and height are set independently; the class does not require both to be present
     * together.
     */
    private Integer originalWidth;
    private Integer originalHeight;
    
    private Long timeTaken;
    
    private Long timeModified;
    
    /**
     * Three states are possible here: true, false or null when never set.
     */
    private Boolean hasLocation;
    
    private Double latitude;
    
    private Double longitude;
    
    private Float accuracy;
    
    private Integer altitude;
    
    private String mimeType;
    
    private Integer trimStart;
    
    private Integer trimEnd;
    
    private Integer targetWidth;
    
    private Integer targetHeight;
    
    private Float targetQuality;
    
    private String remoteAssetId;
    
    private String callbackUrl;
    
    private Boolean isLibraryPhoto;
    
    private String postToClusterId;
    
    private String comment;
    
    private java.util.Date finishTime;
    
    /**
     * Starts as null, not 0, unless a constructor or setter gives a value.
     */
    private Integer attempts;
    
    private Boolean readyToPost;
    
    private java.util.Date postTime;

    /**
     * Leaves every field null except uploadSetIndex, which is 0.
     */
    public AssetUpload() {
    }

    /**
     * Sets only the id; all other fields stay as the no-argument constructor leaves them.
     */
    public AssetUpload(Long id) {
        this.id = id;
    }

    /**
     * Arguments are assigned strictly by position, in the same order as the field declarations.
     * Several neighbours share a type (originalWidth/originalHeight, timeTaken/timeModified,
     * latitude/longitude, trimStart/trimEnd/targetWidth/targetHeight), so passing, for example,
     * (…, 1080, 1920, …) when width 1920 and height 1080 were meant compiles and silently swaps
     * them. Any null may be passed except for uploadSetIndex, which must be an int.
     */
    public AssetUpload(Long id, String uploadSetId, int uploadSetIndex, String uploadType, java.util.Date createTime, Integer imageManagerId, String localFilePath, Integer originalWidth, Integer originalHeight, Long timeTaken, Long timeModified, Boolean hasLocation, Double latitude, Double longitude, Float accuracy, Integer altitude, String mimeType, Integer trimStart, Integer trimEnd, Integer targetWidth, Integer targetHeight, Float targetQuality, String remoteAssetId, String callbackUrl, Boolean isLibraryPhoto, String postToClusterId, String comment, java.util.Date finishTime, Integer attempts, Boolean readyToPost, java.util.Date postTime) {
        this.id = id;
        this.uploadSetId = uploadSetId;
        this.uploadSetIndex = uploadSetIndex;
        this.uploadType = uploadType;
        this.createTime = createTime;
        this.imageManagerId = imageManagerId;
        this.localFilePath = localFilePath;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.timeTaken = timeTaken;
        this.timeModified = timeModified;
        this.hasLocation = hasLocation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.mimeType = mimeType;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.targetQuality = targetQuality;
        this.remoteAssetId = remoteAssetId;
        this.callbackUrl = callbackUrl;
        this.isLibraryPhoto = isLibraryPhoto;
        this.postToClusterId = postToClusterId;
        this.comment = comment;
        this.finishTime = finishTime;
        this.attempts = attempts;
        this.readyToPost = readyToPost;
        this.postTime = postTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUploadSetId() {
        return uploadSetId;
    }

    public void setUploadSetId(String uploadSetId) {
        this.uploadSetId = uploadSetId;
    }

    /**
     * Returns a primitive, so unlike the other getters it never yields null.
     */
    public int getUploadSetIndex() {
        return uploadSetIndex;
    }

    public void setUploadSetIndex(int uploadSetIndex) {
        this.uploadSetIndex = uploadSetIndex;
    }
    
    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * Returns the stored Date reference itself, so changing the returned object also changes this
     * record; the same holds for getFinishTime and getPostTime.
     */
    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public Integer getImageManagerId() {
        return imageManagerId;
    }

    public void setImageManagerId(Integer imageManagerId) {
        this.imageManagerId = imageManagerId;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public Integer getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(Integer originalWidth) {
        this.originalWidth = originalWidth;
    }

    public Integer getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(Integer originalHeight) {
        this.originalHeight = originalHeight;
    }

    public Long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(Long timeTaken) {
        this.timeTaken = timeTaken;
    }

    public Long getTimeModified() {
        return timeModified;
    }

    public void setTimeModified(Long timeModified) {
        this.timeModified = timeModified;
    }

    /**
     * Using the result directly as a boolean condition unboxes it, which throws
     * NullPointerException when the field was never set; the same applies to getIsLibraryPhoto and
     * getReadyToPost.
     */
    public Boolean getHasLocation() {
        return hasLocation;
    }

    public void setHasLocation(Boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Integer getAltitude() {
        return altitude;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Integer getTrimStart() {
        return trimStart;
    }

    public void setTrimStart(Integer trimStart) {
        this.trimStart = trimStart;
    }

    public Integer getTrimEnd() {
        return trimEnd;
    }

    public void setTrimEnd(Integer trimEnd) {
        this.trimEnd = trimEnd;
    }

    public Integer getTargetWidth() {
        return targetWidth;
    }

    public void setTargetWidth(Integer targetWidth) {
        this.targetWidth = targetWidth;
    }

    public Integer getTargetHeight() {
        return targetHeight;
    }

    public void setTargetHeight(Integer targetHeight) {
        this.targetHeight = targetHeight;
    }

    public Float getTargetQuality() {
        return targetQuality;
    }

    public void setTargetQuality(Float targetQuality) {
        this.targetQuality = targetQuality;
    }

    public String getRemoteAssetId() {
        return remoteAssetId;
    }

    public void setRemoteAssetId(String remoteAssetId) {
        this.remoteAssetId = remoteAssetId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    /**
     * Accessor names keep the field's "is" prefix, giving getIsLibraryPhoto/setIsLibraryPhoto
     * rather than isLibraryPhoto.
     */
    public Boolean getIsLibraryPhoto() {
        return isLibraryPhoto;
    }

    public void setIsLibraryPhoto(Boolean isLibraryPhoto) {
        this.isLibraryPhoto = isLibraryPhoto;
    }

    public String getPostToClusterId() {
        return postToClusterId;
    }

    public void setPostToClusterId(String postToClusterId) {
        this.postToClusterId = postToClusterId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public java.util.Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(java.util.Date finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * A pattern like setAttempts(getAttempts() + 1) throws NullPointerException on a record whose
     * attempts was never set, because the null Integer is unboxed for the addition.
     */
    public Integer getAttempts() {
        return attempts;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }

    public Boolean getReadyToPost() {
        return readyToPost;
    }

    /**
     * Changing this flag has no effect on postTime or any other field; callers must update related
     * values themselves.
     */
    public void setReadyToPost(Boolean readyToPost) {
        this.readyToPost = readyToPost;
    }

    public java.util.Date getPostTime() {
        return postTime;
    }

    /**
     * Stores the caller's Date reference as given, so later changes to that object show through
     * getPostTime.
     */
    public void setPostTime(java.util.Date postTime) {
        this.postTime = postTime;
    }

}
