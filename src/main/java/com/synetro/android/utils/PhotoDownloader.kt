/*
 * Downloads a photo or video over HTTP and saves it in a public album folder, then notifies the
 * user and the media scanner. downloadPhoto or downloadVideo picks a URL and passes it to
 * makeDownloadRequest. Its Volley request writes the response body to disk inside
 * parseNetworkResponse, off the main thread. So the success toast is posted through a main-looper
 * handler.
 */
package com.synetro.android.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.Time
import android.widget.Toast
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.synetro.android.R
import com.synetro.android.application.ClusterApplication
import com.synetro.android.models.ImageUrls
import com.synetro.android.models.VideoUrls
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.apache.commons.io.IOUtils

class PhotoDownloader {

    /**
     * Only HIGH_RESOLUTION changes behaviour; any other value, or none, makes downloadPhoto fetch
     * the fullscreen URL.
     */
    enum class SavePhotoOptions {
        VIDEO, HIGH_RESOLUTION, LOW_RESOLUTION, CANCEL
    }

    companion object {
        private val ALBUM_NAME = "Cluster Photos"
        private val PNG = "png"
        private val JPG = "jpeg"
        private val IMAGE_PNG = "image/png"
        private val MP4 = "mp4"
        private val PHOTO_ARG = 0b01
        private val VIDEO_ARG = 0b10
    }

    internal lateinit var context: Context
    private var option: SavePhotoOptions? = null

    /**
     * Which of imageUrls and videoUrls is set depends on the constructor; if the needed one is
     * null, the download method only shows the failure toast.
     */
    private var imageUrls: ImageUrls? = null
    private var videoUrls: VideoUrls? = null

    /**
     * Bound to the main looper so toasts can be shown from the Volley thread that calls
     * writeFileToStream.
     */
    private val handler: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when(msg.arg1) {
                    PHOTO_ARG -> Toast.makeText(context, R.string.saved_photo, Toast.LENGTH_SHORT).show()
                    VIDEO_ARG -> Toast.makeText(context, R.string.saved_video, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    constructor(context: Context, videoUrls: VideoUrls) {
        this.context = context
        this.videoUrls = videoUrls
    }

    constructor(context: Context, option: SavePhotoOptions, imageUrls: ImageUrls) {
        this.context = context
        this.option = option
        this.imageUrls = imageUrls
    }

    /**
     * Must run on a thread with a Looper, because it shows a toast directly.
     */
    fun downloadPhoto() {
        if (imageUrls != null) {
            Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show()
            val urlToSave = when (option) {
                PhotoDownloader.SavePhotoOptions.HIGH_RESOLUTION -> imageUrls!!.getFullsize()
                else -> imageUrls!!.getFullscreen()
            }
            makeDownloadRequest(urlToSave, false)
        } else {
            Toast.makeText(context, "Download fails", Toast.LENGTH_SHORT).show()
        }

    }

    fun downloadVideo() {
        if (videoUrls != null) {
            Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show()
            val urlToSave = videoUrls!!.getFullsize()
            makeDownloadRequest(urlToSave, true)
        } else {
            Toast.makeText(context, "Download fails", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both listeners are empty: all saving happens in parseNetworkResponse, so a failed request
     * writes no file and shows no toast.
     */
    private fun makeDownloadRequest(urlToSave: String, isVideo : Boolean) {
        val application = ClusterApplication.getInstance()

        val jsonRequest = object : JsonRequest<Boolean>(
                Request.Method.GET,
                urlToSave,
                null,
                Response.Listener { response ->

                },
                Response.ErrorListener { error ->

                }) {
            override fun parseNetworkResponse(response: NetworkResponse): Response<Boolean> {

                // Video always gets mp4. A photo gets png only when Content-Type is exactly
                // image/png; a missing header or any other value gives jpeg.
                val imageType = response.headers.get("Content-Type")

                val serverImageType =
                        if (isVideo) MP4
                        else if (imageType != null && imageType == IMAGE_PNG) {
                            PNG
                        }
                        else {
                            JPG
                        }


                writeFileToStream(response.data, serverImageType, isVideo)

                return Response.success(true, HttpHeaderParser.parseCacheHeaders(response))
            }
        }

        application.getRequestQueue().add(jsonRequest)
    }

    internal fun writeFileToStream(pictureData: ByteArray, fileType: String, isVideo: Boolean) {

        var time = Time()
        time.setToNow()

        // Named after the current time in whole seconds, e.g. toMillis 12345678 becomes 12345.png.
        val fileName = "" + time.toMillis(false) / 1000 + "." + fileType

        val albumStorageDir = Utils.getAlbumStorageDir(ALBUM_NAME)
        // mkdirs returns false when the folder already exists, so the result is only logged.
        val mkdirs = albumStorageDir.mkdirs()
        L.i("writeFileToStream", "create dir result", mkdirs)
        val file = File(albumStorageDir, fileName)

        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            L.i("writeFileToStream", "problem creating output stream", e)
            e.printStackTrace()
            return
        }

        if (out != null) {
            try {
                IOUtils.write(pictureData, out)
            } catch (e: IOException) {
                L.i("writeFileToStream", "problem writing stream", e)
                e.printStackTrace()
                // A partly written file is deleted, and the finally block still closes the stream.
                file.delete()
                return
            } finally {
                IOUtils.closeQuietly(out)
            }

        }

        // Reached only after a complete write, so no success toast follows a failed write.
        val message = handler.obtainMessage()
        message.arg1 = if (!isVideo) PHOTO_ARG else VIDEO_ARG
        handler.sendMessage(message)

        // Lets gallery apps see the new file; the completion callback ignores its result.
        MediaScannerConnection.scanFile(context, arrayOf(albumStorageDir.toString() + "/" + fileName), null) { path, uri -> }
    }
}
