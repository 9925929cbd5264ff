/*
 * Runs upload commands in the background through JobIntentService. Each companion helper packs a
 * COMMAND code into an Intent, plus the upload set id where one applies, and enqueues it under the
 * shared JOB_ID. onHandleWork reads the code back and hands the work to a single lazily created
 * AssetUploader.
 */
package com.synetro.android.services

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

class AssetUploadService(
) : JobIntentService() {

    companion object {
        const val JOB_ID = 1000
        const val COMMAND = "cmd"
        const val COMMAND_START_UPLOAD = 2
        const val COMMAND_RETRY_FULLSIZE_UPLOADS = 1
        const val COMMAND_SET_READY_TO_POST = 3
        const val UPLOAD_SET_ID = "upload_set_id"

        fun startUpload(context: Context, setId: String) {
            val intent = Intent()
            intent.putExtra(COMMAND, COMMAND_START_UPLOAD)
            intent.putExtra(UPLOAD_SET_ID, setId)
            enqueueWork(
                    context,
                    AssetUploadService::class.java,
                    JOB_ID,
                    intent
            )
        }

        fun retryFullSizeUploads(context: Context) {
            val intent = Intent()
            intent.putExtra(COMMAND, COMMAND_RETRY_FULLSIZE_UPLOADS)

            enqueueWork(
                    context,
                    AssetUploadService::class.java,
                    JOB_ID,
                    intent
            )
        }

        fun setReadyToPost(context: Context, setId: String) {
            val intent = Intent()
            intent.putExtra(COMMAND, COMMAND_SET_READY_TO_POST)
            intent.putExtra(UPLOAD_SET_ID, setId)
            enqueueWork(
                    context,
                    AssetUploadService::class.java,
                    JOB_ID,
                    intent
            )
        }
    }

    /**
     * The uploader is built on first use from the application context, and one instance serves
     * every command this service object handles.
     */
    private val assetUploader by lazy { AssetUploader(applicationContext) }

    override fun onHandleWork(intent: Intent) {
        // This is null for the retry command, which never puts an upload set id, and only the
        // other two branches read it.
        val setId = intent.getStringExtra(UPLOAD_SET_ID)

        // A missing or unknown code falls back to 0, which matches no branch, so such a work item
        // does nothing.
        when (intent.getIntExtra(COMMAND, 0)) {
            COMMAND_RETRY_FULLSIZE_UPLOADS -> assetUploader.maybeRestartUnfinishedFullsizeUploads()
            COMMAND_START_UPLOAD -> assetUploader.startUploadsForSet(setId)
            COMMAND_SET_READY_TO_POST -> assetUploader.setUploadSetReadyToPost(setId)
        }
    }
}
