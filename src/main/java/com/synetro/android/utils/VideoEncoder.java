package com.synetro.android.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Prepares a picked video for upload: the part from trimStart to trimEnd (milliseconds) of each of
 * its tracks is copied, as it is encoded, into a new MP4 file among the app's cache files, with
 * MediaExtractor and MediaMuxer, keeping the video's rotation. It runs on the calling thread and
 * ends with one of the callback's two endings; the new file is to be removed after the upload.
 */
public class VideoEncoder {

    public interface VideoEncoderCallback {
        void onVideoEncodeProgress(double progress);

        void onVideoEncoded(File transcodedVideo, List<String> filesToRemove);

        /** size: the original file's size in bytes; duration: the asked part's length in milliseconds. */
        void onVideoEncodeFailed(String cause, Exception exception, int size, int duration, List<String> filesToRemove);
    }

    private static final int BUFFER_SIZE = 1 << 20;

    private final Context context;
    private final String path;
    private final int trimStart;
    private final int trimEnd;
    private final VideoEncoderCallback callback;

    public VideoEncoder(Context context, String path, int trimStart, int trimEnd, VideoEncoderCallback callback) {
        this.context = context;
        this.path = path;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.callback = callback;
    }

    public void start() {
        File output = new File(context.getCacheDir(), RandomGenerator.generateRandomKey() + ".mp4");
        List<String> filesToRemove = Collections.singletonList(output.getAbsolutePath());
        long startUs = trimStart * 1000L;
        long endUs = trimEnd * 1000L;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(path);
            int trackCount = extractor.getTrackCount();
            if (trackCount == 0) throw new IOException("No tracks in " + path);
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotation());
            int[] muxerTracks = new int[trackCount];
            for (int track = 0; track < trackCount; track++) {
                extractor.selectTrack(track);
                muxerTracks[track] = muxer.addTrack(extractor.getTrackFormat(track));
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
                long time = extractor.getSampleTime();
                int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                sample.set(0, size, Math.max(0, time - startUs), flags);
                muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, sample);
                callback.onVideoEncodeProgress(Math.min(1, Math.max(0, time - startUs) / (double) Math.max(1, endUs - startUs)));
                extractor.advance();
            }
            muxer.stop();
        } catch (IOException | RuntimeException e) {
            callback.onVideoEncodeFailed("Trimming failed", e, (int) new File(path).length(), trimEnd - trimStart, filesToRemove);
            return;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                    // a muxer that failed to start or stop may refuse to be released
                }
            }
        }
        callback.onVideoEncoded(output, filesToRemove);
    }

    /** The degrees the video is to be turned when shown, from its metadata; 0 when unknown. */
    private int rotation() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing was opened
            }
        }
    }
}
