/*
 * Runs one queued media upload whose details live in a database row found by id. run() reloads the
 * row, counts an attempt, then prepares a file and posts it through the ApiService to the row's
 * callback URL. GIFs go up unchanged. Other photos are re-encoded from ImageResizer output:
 * thumbnails at 640 by 640, the rest at the row's target size. Videos are first encoded by
 * VideoEncoder. Preparation and byte progress, and the final outcome, are reported through
 * AssetUploadedCallback. The row is re-read through a shared static DatabaseHelper each time it is
 * needed rather than kept in a field.
 */
package com.synetro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

import com.synetro.android.daos.AssetUpload;
import com.synetro.android.models.ImageResizeResult;
import com.synetro.android.responses.UploadAssetResponse;
import com.synetro.android.services.ApiService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class AssetUploadTask implements Runnable, Comparable<AssetUploadTask> {

	private static final String TAG = "AssetUploadTask";

	/**
	 * Shared by every task and built at class load. DatabaseHelper reads the application's DAO
	 * session in its field initializer, so that session must exist before this class is first
	 * used.
	 */
	private static DatabaseHelper helper = new DatabaseHelper();

	/**
	 * Copies each entry of exifData onto the file at filePath and saves it. A null path, an
	 * unreadable file or a null map ends it without effect. IOException and
	 * UnsupportedOperationException from saving are only logged, so callers get no error from
	 * those.
	 */
	private static void writeExifDataToFile(String filePath, Map<String, String> exifData) {
		if (filePath == null) return;

		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(filePath);
		} catch (IOException e) {
			// without readable EXIF data there is nothing to write
		}
		if (exifInterface == null || exifData == null) return;

		for (Map.Entry<String, String> entry : exifData.entrySet()) {
			exifInterface.setAttribute(entry.getKey(), entry.getValue());
		}

		try {
			exifInterface.saveAttributes();
		} catch (IOException e) {
			L.i("writeExifDataToFile - IOException");
		} catch (UnsupportedOperationException e) {
			L.i("writeExifDataToFile - UnsupportedOperationException (usually happens " +
					             "with 'ExifInterface only supports saving attributes on JPEG formats.')");
		}
	}

	/**
	 * The abbreviation is what insert methods store in the row's upload type column, and
	 * fromString maps it back. If an abbreviation changed, rows already saved with the old value
	 * would map to null.
	 */
	public enum UploadType  {
		PHOTO_THUMBNAIL("pt"),
		PHOTO_FULLSIZE("pf"),
		PHOTO_SHARE("ps"),
		PHOTO_PROFILE("pp"),
		VIDEO("v");

		private final String abbr;

		private UploadType(String abbr) {
			this.abbr = abbr;
		}

		@Override
		public String toString() {
			return abbr;
		}

		/**
		 * Takes the first letter of the abbreviation: "p" for all four photo types and "v" for
		 * video.
		 */
		public String assetType() {
			return abbr.substring(0, 1);
		}

		/**
		 * Does a linear match on the abbreviation and returns null for an unknown or null string.
		 * A null here makes the switch in run() throw NullPointerException.
		 */
		public static UploadType fromString(String str) {
			for (UploadType type : UploadType.values()) {
				if (type.toString().equals(str)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * onPrepareProgress is called with 0.0 when run() starts and 1.0 when the file is handed to
	 * upload. onUploadProgress gets the fraction of bytes written. onPrepareFailed is reached only
	 * from video encoding.
	 */
	public interface AssetUploadedCallback {
		void onUploadSuccess(AssetUploadTask task);
		void onUploadFailed(AssetUploadTask task);
		void onUploadProgress(AssetUploadTask task, double progress);
		void onPrepareProgress(AssetUploadTask task, double progress);
		void onPrepareFailed(AssetUploadTask task, String humanReadableError,
		                     String fullError, int videoLength, int fileSize);
	}

	private Context context;
	private ApiService uploadService;
	private AssetUploadedCallback assetUploadedCallback;
	private long assetUploadId;

	public AssetUploadTask(Context context, long assetUploadId,
			ApiService uploadService,
			AssetUploadedCallback assetUploadedCallback) {
		this.context = context;
		this.assetUploadId = assetUploadId;
		this.uploadService = uploadService;
		this.assetUploadedCallback = assetUploadedCallback;
	}

	public UploadType getUploadType() {
		return UploadType.fromString(getAssetUpload().getUploadType());
	}

	public long getAssetUploadId() {
		return assetUploadId;
	}

	/**
	 * Queries the database on every call and returns null if the row no longer exists.
	 */
	public AssetUpload getAssetUpload() {
		return helper.fetchAssetUpload(assetUploadId);
	}

	/**
	 * Orders tasks by row id, so a lower id sorts first.
	 */
	@Override
	public int compareTo(AssetUploadTask other) {
		// AssetUploadTask is identified by DB ID of specific
		// upload
		return (int) (this.getAssetUploadId() - other.getAssetUploadId());
	}

	@Override
	public void run() {

		// The attempt is counted before any check. A run that then stops on a missing callback URL
		// has still used one, which counts toward the limit in fetchFullsizeUploadsNeedingRetry.
		AssetUpload assetUpload = getAssetUpload();
		helper.incrementAttempts(assetUpload);
		Log.v(TAG, "Starting upload prep task `" + assetUpload.getUploadType() +
				           "` in for set: " + assetUpload.getUploadSetId() +
				           " index: " + assetUpload.getUploadSetIndex());
		assetUploadedCallback.onPrepareProgress(this, 0.0);

		String callbackUrl = assetUpload.getCallbackUrl();
		// The callback URL is written by updateAssetUploadWithAssetInformation or copied by
		// createFullSizeUploads. Without it the task throws instead of reporting through the
		// callback, so the listener hears only the 0.0 prepare progress.
		if (callbackUrl == null || callbackUrl.isEmpty()) {
			Events.trackUploadVideoProblem(
					"Asset upload provided with no callback URL", "callbackUrl");
			throw new IllegalArgumentException("Asset upload provided with no callback URL!");
		}

		UploadType uploadType = getUploadType();
		switch (uploadType) {
			case PHOTO_THUMBNAIL:
				uploadThumbnailImage();
				break;
			case PHOTO_FULLSIZE:
			// Fullsize, profile and share photos all take the same path, resized to the row's
			// target width and height.
			case PHOTO_PROFILE:
			case PHOTO_SHARE:
				uploadFullsizeImage();
				break;
			case VIDEO:
				transcodeAndUploadVideo();
				break;
		}
	}

	/**
	 * Passes the row's file path and trim points to VideoEncoder. The upload starts from
	 * onVideoEncoded, and the temporary files that the encoder lists are deleted after the upload
	 * ends or when encoding fails.
	 */
	private void transcodeAndUploadVideo() {

		AssetUpload assetUpload = getAssetUpload();

		String assetUrl = assetUpload.getLocalFilePath();
		int trimStart = assetUpload.getTrimStart();
		int trimEnd = assetUpload.getTrimEnd();
		final String mimeType = assetUpload.getMimeType();
		final AssetUploadTask task = this;

		new VideoEncoder(context, assetUrl, trimStart, trimEnd,
				new VideoEncoder.VideoEncoderCallback() {
					@Override
					public void onVideoEncodeProgress(double progress) {
						assetUploadedCallback.onPrepareProgress(task, progress);
					}
					@Override
					public void onVideoEncoded(File transcodedVideo, List<String> filesToRemove) {
						WriteProgressTypedFile typedFile = new WriteProgressTypedFile(mimeType, transcodedVideo);
						uploadTypedFile(typedFile, filesToRemove);
					}

					@Override
					public void onVideoEncodeFailed(String cause, Exception exception, int size, int duration, List<String> filesToRemove) {
						cleanupFiles(filesToRemove);
						// The duration goes in as videoLength and the size as fileSize, matching
						// the parameter order of onPrepareFailed.
						assetUploadedCallback.onPrepareFailed(task, "Video encoded failed", cause + ": " + exception.getMessage(), duration, size);
						Events.trackUploadVideoProblem("Video encoded failed", "no data");
					}
				}).start();
	}

	private void uploadFullsizeImage() {
		AssetUpload assetUpload = getAssetUpload();
		WriteProgressTypedFile typedFile;
		// GIFs skip resizing and EXIF copying and are sent as the original file. Every other type
		// is re-encoded from the resized bitmap.
		if (assetUpload.getMimeType().equals("image/gif")) {
			typedFile = getGifTypedFile(assetUpload.getLocalFilePath(), assetUpload.getMimeType());
		} else {
			ImageResizeResult resizeResult = ImageResizer.resizeUrlFullsize(
					assetUpload.getLocalFilePath(),
					assetUpload.getTargetWidth(),
					assetUpload.getTargetHeight()
			);
			typedFile = getTypedFile(
					resizeResult,
					assetUpload.getMimeType(),
					assetUpload.getTargetQuality()
			);
		}

		// Only the resize path can give null here. It is reported through onUploadFailed, not
		// onPrepareFailed.
		if (typedFile == null) {
			Log.w(TAG, "Typed file is null! Failing upload");
			assetUploadedCallback.onUploadFailed(this);
		} else {
			uploadTypedFile(typedFile);
		}
	}

	private void uploadThumbnailImage() {
		AssetUpload assetUpload = getAssetUpload();
		// Thumbnails use a fixed 640 by 640 and pass quality 0f, not the row's target quality.
		ImageResizeResult resizeResult = ImageResizer.resizeIdThumbnail(context,
				assetUpload.getImageManagerId().intValue(),
				assetUpload.getLocalFilePath(),
				640, 640);
		WriteProgressTypedFile typedFile = getTypedFile(resizeResult, assetUpload.getMimeType(), 0f);
		if (typedFile == null) {
			Log.w(TAG, "Typed file is null! Failing upload");
			assetUploadedCallback.onUploadFailed(this);
		} else {
			uploadTypedFile(typedFile);
		}
	}

	/**
	 * Writes the resized bitmap to disk, as PNG only when the mime type is exactly image/png. It
	 * then copies the original EXIF tags onto the new file. It returns null when there is no
	 * bitmap or the written file does not exist.
	 */
	private WriteProgressTypedFile getTypedFile(ImageResizeResult resizeResult,
			String mimeType, float targetQuality) {
		if (resizeResult == null || resizeResult.getBitmap() == null) {
			return null;
		}

		Bitmap bitmap = resizeResult.getBitmap();
		boolean usePng = mimeType != null && mimeType.equals("image/png");

		String resizedUrl = Utils.writeBitmapToFile(context, bitmap, usePng, targetQuality);

		// Re-encoding the bitmap leaves the original tags behind, so they are copied onto the new
		// file afterwards. For non-JPEG output the save may fail, which is only logged.
		if (resizeResult.getOriginalExifData() != null) {
			writeExifDataToFile(resizedUrl, resizeResult.getOriginalExifData());
		}

		File file = new File(resizedUrl);
		if (file == null || !file.exists()) {
			return null;
		}

		return new WriteProgressTypedFile(mimeType, file);
	}

	private WriteProgressTypedFile getGifTypedFile(String gifLocalFileUrl,
	                                               String mimeType) {
		return new WriteProgressTypedFile(mimeType, new File(gifLocalFileUrl));
	}

	private void uploadTypedFile(WriteProgressTypedFile typedFile) {
		uploadTypedFile(typedFile, Collections.<String>emptyList());
	}
	/**
	 * Reports preparation complete, wires byte progress to onUploadProgress, then posts the file
	 * with the row's callback URL. filesToDelete is cleared on both success and failure, after the
	 * listener has been told.
	 */
	private void uploadTypedFile(WriteProgressTypedFile typedFile, final List<String> filesToDelete) {
		assetUploadedCallback.onPrepareProgress(this, 1.0);
		final AssetUploadTask task = this;
		// bytesTotal is the file length, so an empty file gives 0/0, and the reported progress is
		// NaN.
		typedFile.setProgressListener((bytesWritten, bytesTotal) -> assetUploadedCallback.onUploadProgress(task, (double)bytesWritten / (double)bytesTotal));

		String callbackUrl = getAssetUpload().getCallbackUrl();
		uploadService.uploadAsset(typedFile, callbackUrl, new Callback<UploadAssetResponse>() {
			@Override
			public void success(UploadAssetResponse uploadAssetResponse, Response response) {
				assetUploadedCallback.onUploadSuccess(task);
				cleanupFiles(filesToDelete);

			}

			@Override
			public void failure(RetrofitError error) {
				assetUploadedCallback.onUploadFailed(task);
				cleanupFiles(filesToDelete);
				// The event detail uses the HTTP reason phrase when there is one, then the
				// network-error flag, then a note that the error itself was null.
				Events.trackUploadVideoProblem(
						"Retrofit upload failed",
						error != null ?
								(error.getResponse() != null && error.getResponse().getReason() != null ? ("Retrofit error - Reason - " + error.getResponse().getReason())
										: "Retrofit error - Unknown, is network - " + error.isNetworkError()
								) : "Retrofit error - Null");
			}
		});
	}

	/**
	 * Deletes each listed path that exists. An exception is logged and does not stop the remaining
	 * deletions.
	 */
	private void cleanupFiles(final List<String> filesToDelete) {
		for (String fileUrl : filesToDelete) {
			File file = new File(fileUrl);
			try {
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
				Log.v(TAG, "could not remove temporary file: " + e.toString());
			}
		}
	}

	/**
	 * Streams the file to the request in chunks of up to 4096 bytes. After each chunk the listener
	 * gets the running total, so a 10000-byte file read in full chunks reports 4096, 8192 and then
	 * 10000.
	 */
	private class WriteProgressTypedFile extends TypedFile {

		private static final int BUFFER_SIZE = 4096;

		private WriteProgressListener listener;

		public WriteProgressTypedFile(String mimeType, File file) {
			super(mimeType, file);
		}

		public void setProgressListener(WriteProgressListener listener) {
			this.listener = listener;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			File file = super.file();
			FileInputStream in = new FileInputStream(file);
			// The length is read once before copying, so a file that grows during the write can
			// report progress above 1.
			long totalBytes = file.length();
			long bytesCopied = 0;

			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int len;
				try {
					while ((len = in.read(buffer)) != -1) {
						bytesCopied += len;
						out.write(buffer, 0, len);
						if (listener != null) {
							listener.onWriteProgress(bytesCopied, totalBytes);
						}
					}
				} catch (Exception e) {
					Events.trackUploadVideoProblem("Error during WriteProgressTypedFile.writeTo", e.getMessage());
					throw e;
				}
			} finally {
				in.close();
			}
		}
	}

	private interface WriteProgressListener {
		void onWriteProgress(long bytesWritten, long bytesTotal);
	}
}
