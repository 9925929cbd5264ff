/*
 * Creates and updates AssetUpload rows that describe pending uploads, using the application's DAO
 * session. Each insert method puts its rows under a fresh random set id and returns that id. Rows
 * are indexed 0, 1, 2… in the TreeSet's iteration order, with a video row last when there is one.
 * Later steps fill a set in: updateAssetUploadWithAssetInformation attaches callback URLs and
 * targets, updateAssetUploadsWithComments marks rows ready to post, and createFullSizeUploads
 * turns uploaded thumbnails into a new fullsize set. The remaining methods stamp finish and post
 * times. AssetUploadTask reads rows back by id and counts attempts here.
 */
package com.synetro.android.utils;

import android.util.Log;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.daos.AssetUploadDao;
import com.synetro.android.models.ClusterAsset;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.Size;
import com.synetro.android.models.VideoInformation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class DatabaseHelper {

	/**
	 * Resolved in the field initializer, so the DAO session must be available whenever a
	 * DatabaseHelper is constructed, including AssetUploadTask's static one.
	 */
	AssetUploadDao assetUploadDao = ClusterApplication.getInstance().getDaoSession().getAssetUploadDao();

	/**
	 * A camera photo goes straight to fullsize as a one-row set at index 0 and is not marked as a
	 * library photo.
	 */
	public String insertCameraPhoto(String postToClusterId, PhotoInformation photo) {
		String localUploadSetId = RandomGenerator.generateRandomKey();
		insertPhoto(localUploadSetId, 0, AssetUploadTask.UploadType.PHOTO_FULLSIZE, photo, false, postToClusterId);
		return localUploadSetId;
    }

	/**
	 * Library photos start as thumbnails with the library flag set, and createFullSizeUploads
	 * later adds their fullsize rows. With three photos the indexes are 0, 1 and 2. An empty set
	 * still returns a new set id but inserts no rows.
	 */
	public String insertLibraryPhotos(String postToClusterId, TreeSet<PhotoInformation> photos) {
		String localUploadSetId = RandomGenerator.generateRandomKey();
		int index = 0;
		for (PhotoInformation photo : photos) {
			insertPhoto(localUploadSetId, index, AssetUploadTask.UploadType.PHOTO_THUMBNAIL, photo, true, postToClusterId);
			index++;
		}
        return localUploadSetId;
	}

	public String insertSharePhotos(String postToClusterId, TreeSet<PhotoInformation> photos) {
		String localUploadSetId = RandomGenerator.generateRandomKey();
		int index = 0;
		for (PhotoInformation photo : photos) {
			insertPhoto(localUploadSetId, index, AssetUploadTask.UploadType.PHOTO_SHARE, photo, false, postToClusterId);
			index++;
		}
        return localUploadSetId;
	}

	/**
	 * A profile photo has no target cluster, so postToClusterId is stored as null.
	 */
	public String insertProfilePhoto(PhotoInformation photo) {
		String localUploadSetId = RandomGenerator.generateRandomKey();
		insertPhoto(localUploadSetId, 0, AssetUploadTask.UploadType.PHOTO_PROFILE, photo, false, null);
		return localUploadSetId;
	}

	/**
	 * Copies the photo into a new row with zero attempts that is not ready to post. With a
	 * location, latitude and longitude are stored while altitude and accuracy are fixed at 0. Each
	 * row is inserted immediately and on its own, so a failure partway through a multi-photo set
	 * leaves the rows inserted before it in place.
	 */
	private AssetUpload insertPhoto(String localUploadSetId, int index,
			AssetUploadTask.UploadType uploadType, PhotoInformation photo, boolean onlyForLibrary, String postToClusterId) {
		AssetUpload assetUpload = new AssetUpload();
		assetUpload.setCreateTime(new Date());
		assetUpload.setAttempts(0);
		assetUpload.setUploadSetId(localUploadSetId);
		assetUpload.setUploadSetIndex(index);
		assetUpload.setUploadType(uploadType.toString());
		assetUpload.setLocalFilePath(photo.getOriginalAssetUrl());
		assetUpload.setImageManagerId(photo.getImageManagerId());
		assetUpload.setMimeType(photo.getMimeType());
		Size originalSize = photo.getOriginalSize();
		assetUpload.setOriginalHeight(originalSize.getHeight());
		assetUpload.setOriginalWidth(originalSize.getWidth());
		assetUpload.setTimeModified(photo.getPhotoModifiedTime());
		assetUpload.setTimeTaken(photo.getPhotoTime());
		assetUpload.setIsLibraryPhoto(onlyForLibrary);
		assetUpload.setReadyToPost(false);
		assetUpload.setPostToClusterId(postToClusterId);

		if (photo.getLocation() != null) {
			assetUpload.setHasLocation(true);
			assetUpload.setLatitude(photo.getLocation().getLatitude());
			assetUpload.setLongitude(photo.getLocation().getLongitude());
			assetUpload.setAltitude(0);
			assetUpload.setAccuracy(0.0f);
		} else {
			assetUpload.setHasLocation(false);
		}
		assetUploadDao.insert(assetUpload);

		return assetUpload;
	}

	/**
	 * A video row stores the computed final size in the original width and height columns, plus
	 * the trim start and end. It gets no image manager id.
	 */
	public String insertVideo(String postToClusterId, VideoInformation videoInformation) {
		String localUploadSetId = RandomGenerator.generateRandomKey();
		Size finalSize = videoInformation.calculateFinalSize();

		AssetUpload assetUpload = new AssetUpload();
		assetUpload.setCreateTime(new Date());
		assetUpload.setAttempts(0);
		assetUpload.setUploadSetId(localUploadSetId);
		assetUpload.setUploadSetIndex(0);
		assetUpload.setUploadType(AssetUploadTask.UploadType.VIDEO.toString());
        assetUpload.setLocalFilePath(videoInformation.getVideoData());
		assetUpload.setMimeType(videoInformation.getMimeType());
		assetUpload.setOriginalWidth(finalSize.getWidth());
		assetUpload.setOriginalHeight(finalSize.getHeight());
		assetUpload.setTrimStart(videoInformation.getTrimStartTime());
		assetUpload.setTrimEnd(videoInformation.getTrimEndTime());
		assetUpload.setTimeModified(videoInformation.getTimeModified());
		assetUpload.setTimeTaken(videoInformation.getTimeTaken());
		assetUpload.setIsLibraryPhoto(false);
		assetUpload.setReadyToPost(false);
		assetUpload.setPostToClusterId(postToClusterId);

		if (videoInformation.getLocation() != null) {
			assetUpload.setHasLocation(true);
			assetUpload.setLatitude(videoInformation.getLocation().getLatitude());
			assetUpload.setLongitude(videoInformation.getLocation().getLongitude());
			assetUpload.setAltitude(0);
			assetUpload.setAccuracy(0.0f);
		} else {
			assetUpload.setHasLocation(false);
		}

		assetUploadDao.insert(assetUpload);
		return localUploadSetId;
	}

    /**
     * Photos and video share one set. The photos take indexes 0 to n-1 and the video takes n, so
     * two photos put the video at index 2.
     */
    public String insertSharePhotosAndVideo(String postToClusterId, TreeSet<PhotoInformation> photos, VideoInformation videoInformation) {
        // TODO: duplicated code here with insertSharePhotos() and insertVideo()
        String localUploadSetId = RandomGenerator.generateRandomKey();
        int index = 0;
        for (PhotoInformation photo : photos) {
            insertPhoto(localUploadSetId, index, AssetUploadTask.UploadType.PHOTO_SHARE, photo, false, postToClusterId);
            index++;
        }
        // The video row follows the photos.
        Size finalSize = videoInformation.calculateFinalSize();

        AssetUpload assetUpload = new AssetUpload();
        assetUpload.setCreateTime(new Date());
        assetUpload.setAttempts(0);
        assetUpload.setUploadSetId(localUploadSetId);
        assetUpload.setUploadSetIndex(index);
        assetUpload.setUploadType(AssetUploadTask.UploadType.VIDEO.toString());
        assetUpload.setLocalFilePath(videoInformation.getVideoData());
        assetUpload.setMimeType(videoInformation.getMimeType());
        assetUpload.setOriginalWidth(finalSize.getWidth());
        assetUpload.setOriginalHeight(finalSize.getHeight());
        assetUpload.setTrimStart(videoInformation.getTrimStartTime());
        assetUpload.setTrimEnd(videoInformation.getTrimEndTime());
        assetUpload.setTimeModified(videoInformation.getTimeModified());
        assetUpload.setTimeTaken(videoInformation.getTimeTaken());
        assetUpload.setIsLibraryPhoto(false);
        assetUpload.setReadyToPost(false);
        assetUpload.setPostToClusterId(postToClusterId);

        if (videoInformation.getLocation() != null) {
            assetUpload.setHasLocation(true);
            assetUpload.setLatitude(videoInformation.getLocation().getLatitude());
            assetUpload.setLongitude(videoInformation.getLocation().getLongitude());
            assetUpload.setAltitude(0);
            assetUpload.setAccuracy(0.0f);
        } else {
            assetUpload.setHasLocation(false);
        }

        assetUploadDao.insert(assetUpload);
        return localUploadSetId;
    }

	/**
	 * refresh reloads the row from the database before the finish time is set. Any unsaved changes
	 * to the in-memory object are replaced by the stored values first.
	 */
	public void setAssetUploadAsFinished(AssetUpload upload) {
		assetUploadDao.refresh(upload);
		upload.setFinishTime(new Date());
		assetUploadDao.update(upload);
	}

	/**
	 * Each row gets its own new Date, so the post times may differ slightly. All rows are written
	 * in one transaction.
	 */
	public void setAssetUploadSetPosted(String localUploadSetId) {
		List<AssetUpload> uploads = fetchAssetUploads(localUploadSetId);
		for (AssetUpload upload : uploads) {
			upload.setPostTime(new Date());
		}
		assetUploadDao.updateInTx(uploads);
	}

	public void updateAssetUploadsWithComments(String localUploadSetId, List<String> comments) {
		// Rows are read by ascending index, so comment 0 goes to the first upload. Rows beyond the
		// number of comments keep their comment but are still marked ready to post.
		List<AssetUpload> uploads = assetUploadDao.queryBuilder()
				.where(AssetUploadDao.Properties.UploadSetId.eq(localUploadSetId))
				.orderAsc(AssetUploadDao.Properties.UploadSetIndex)
				.list();
		// A count mismatch is only logged. Extra comments are ignored.
		if (comments.size() != uploads.size()) {
			Log.w("DatabaseHelper", "Non-matching number of comments provide for asset uploads. Expected: " +
					uploads.size() + " got: " + comments.size());
		}
		int commentIndex = 0;
		for (AssetUpload upload : uploads) {
			if (commentIndex < comments.size()) {
				upload.setComment(comments.get(commentIndex));
			}
			upload.setReadyToPost(true);
			commentIndex++;
		}
		assetUploadDao.updateInTx(uploads);
	}

	/**
	 * Pairs savedUploads with assets by position, so both lists must be in the same order. Fewer
	 * assets than uploads throws IndexOutOfBoundsException from get. A missing target stores width
	 * and height as -1. Each row is updated on its own.
	 */
	public void updateAssetUploadWithAssetInformation(List<AssetUpload> savedUploads,
	                                                  ArrayList<ClusterAsset> assets) {
		int index = 0;
		for (AssetUpload savedUpload : savedUploads) {
			ClusterAsset assetInfo = assets.get(index);
			String uploaderCallback = assetInfo.getUploaderCallback();
			int width = assetInfo.getTarget() != null ? assetInfo.getTarget().getWidth() : -1;
			int height = assetInfo.getTarget() != null ? assetInfo.getTarget().getHeight() : -1;
			float quality = assetInfo.getQuality();
			String remoteAssetId = assetInfo.getId();
			savedUpload.setCallbackUrl(uploaderCallback);
			savedUpload.setTargetWidth(width);
			savedUpload.setTargetHeight(height);
			savedUpload.setTargetQuality(quality);
			savedUpload.setRemoteAssetId(remoteAssetId);
			assetUploadDao.update(savedUpload);
			index++;
		}
	}

	/**
	 * Every thumbnail is checked for its type, remote asset id and callback URL before anything is
	 * written, because the rows are inserted together in one transaction at the end. One bad row
	 * throws and inserts nothing. The new rows keep the thumbnail's index, remote id, callback
	 * URL, file and targets, but take a fresh set id and zero attempts. Post cluster, location,
	 * times and comment are not copied.
	 */
	public String createFullSizeUploads(List<AssetUpload> thumbnailUploads) {
		String fullsizeUploadSetId = RandomGenerator.generateRandomKey();

		List<AssetUpload> fullsizeUploads = new ArrayList<>(thumbnailUploads.size());

		String thumbnailType = AssetUploadTask.UploadType.PHOTO_THUMBNAIL.toString();
		String fullsizeType = AssetUploadTask.UploadType.PHOTO_FULLSIZE.toString();

		for (AssetUpload thumbnail : thumbnailUploads) {
			if (!thumbnail.getUploadType().equals(thumbnailType)) {
				throw new IllegalArgumentException("Only photo thumbnails can become fullsize");
			}
			if (thumbnail.getRemoteAssetId() == null) {
				throw new IllegalArgumentException(
						"Photo thumbnails must have asset IDs before they can become fullsize");
			}
			if (thumbnail.getCallbackUrl() == null) {
				throw new IllegalArgumentException(
						"Photo thumbnails must have callbacks before they can become fullsize");
			}
			AssetUpload fullsizeAssetUpload = new AssetUpload();
			fullsizeAssetUpload.setCreateTime(new Date());
			fullsizeAssetUpload.setAttempts(0);
			fullsizeAssetUpload.setUploadType(fullsizeType);
			fullsizeAssetUpload.setRemoteAssetId(thumbnail.getRemoteAssetId());
			fullsizeAssetUpload.setCallbackUrl(thumbnail.getCallbackUrl());
			fullsizeAssetUpload.setUploadSetId(fullsizeUploadSetId);
			fullsizeAssetUpload.setUploadSetIndex(thumbnail.getUploadSetIndex());
			fullsizeAssetUpload.setLocalFilePath(thumbnail.getLocalFilePath());
			fullsizeAssetUpload.setImageManagerId(thumbnail.getImageManagerId());
			fullsizeAssetUpload.setMimeType(thumbnail.getMimeType());
			fullsizeAssetUpload.setOriginalHeight(thumbnail.getOriginalHeight());
			fullsizeAssetUpload.setOriginalWidth(thumbnail.getOriginalWidth());
			fullsizeAssetUpload.setIsLibraryPhoto(thumbnail.getIsLibraryPhoto());
			fullsizeAssetUpload.setTargetHeight(thumbnail.getTargetHeight());
			fullsizeAssetUpload.setTargetWidth(thumbnail.getTargetWidth());
			fullsizeAssetUpload.setTargetQuality(thumbnail.getTargetQuality());
			fullsizeUploads.add(fullsizeAssetUpload);
		}

		assetUploadDao.insertInTx(fullsizeUploads);
		return fullsizeUploadSetId;
	}

	/**
	 * Returns the set's rows in ascending index order, or an empty list for an unknown set id.
	 */
	public List<AssetUpload> fetchAssetUploads(String localUploadSetId) {
		return assetUploadDao.queryBuilder()
				.where(AssetUploadDao.Properties.UploadSetId.eq(localUploadSetId))
				.orderAsc(AssetUploadDao.Properties.UploadSetIndex).list();
	}

	/**
	 * Returns the first row with that id, or null when none matches.
	 */
	public AssetUpload fetchAssetUpload(long assetUploadId) {
		List<AssetUpload> results = assetUploadDao.queryBuilder()
				.where(AssetUploadDao.Properties.Id.eq(assetUploadId))
				.list();
		for (AssetUpload upload : results) {
			return upload;
		}
		return null;
	}

	/**
	 * Matches unfinished fullsize rows from every set. Because run() increments attempts before
	 * working, a row drops out of this query once it has been started three times.
	 */
	public List<AssetUpload> fetchFullsizeUploadsNeedingRetry() {

		String fullsizeType = AssetUploadTask.UploadType.PHOTO_FULLSIZE.toString();

		return assetUploadDao.queryBuilder()
				.where(
						AssetUploadDao.Properties.UploadType.eq(fullsizeType),
						AssetUploadDao.Properties.FinishTime.isNull(),
						AssetUploadDao.Properties.Attempts.lt(3)
				).list();
	}

	/**
	 * Writes the new count straight away, so it persists even if the upload that follows never
	 * completes.
	 */
	public void incrementAttempts(AssetUpload assetUpload) {
		assetUpload.setAttempts(assetUpload.getAttempts() + 1);
		assetUploadDao.update(assetUpload);
	}
}
