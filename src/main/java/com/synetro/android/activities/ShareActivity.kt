/*
 * Hosts a two-step share flow in one container: a picker fragment first, then a captions fragment
 * matched to what was picked. The picker reports back through the ShareListener callbacks, and
 * each callback swaps the container to the matching AssetFileCommentsFragment for the given upload
 * set. When a PhotoCommentsCompletedEvent arrives on the default EventBus, the captions are
 * stored, the set is queued as ready to post on AssetUploadService, and the activity closes.
 */
package com.synetro.android.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.synetro.android.R
import com.synetro.android.events.PhotoCommentsCompletedEvent
import com.synetro.android.fragments.AssetFileCommentsFragment
import com.synetro.android.fragments.SharePickerFragment
import com.synetro.android.models.PhotoInformation
import com.synetro.android.models.VideoInformation
import com.synetro.android.services.AssetUploadService
import com.synetro.android.utils.DatabaseHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.TreeSet

class ShareActivity : AppCompatActivity(), ShareListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share2)

        // The picker is added only on a fresh start, so after recreation the fragment the system
        // restores is kept rather than reset to the picker.
        if (savedInstanceState == null)
            replaceFragment(SharePickerFragment.newInstance(intent), R.id.container)
    }

    override fun onStart() {
        super.onStart()
        // The activity is subscribed only between onStart and onStop, so a completion event posted
        // while it is stopped is not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onClusterPhotoPicked(uploadSetId: String, photoToUpload: TreeSet<PhotoInformation>) {
        showCaptionsForPhotoFragment(uploadSetId, photoToUpload)
    }

    override fun onClusterVideoPicked(uploadSetId: String, video: VideoInformation) {
        showCaptionsForVideoFragment(uploadSetId, video)
    }

    override fun onClusterPhotoVideoPicked(uploadSetId: String, photoToUpload: TreeSet<PhotoInformation>, video: VideoInformation) {
        showCaptionsForPhotoAndVideoFragment(uploadSetId, photoToUpload, video)
    }

    @Subscribe
    fun onEvent(event: PhotoCommentsCompletedEvent) {
        // Comments are written to the database before the ready-to-post command is queued, and
        // finish runs last so the activity closes only after both steps have been started.
        DatabaseHelper().updateAssetUploadsWithComments(event.uploadSetId, event.photoComments)
        AssetUploadService.setReadyToPost(this@ShareActivity, event.uploadSetId)
        finish()
    }

    private fun showCaptionsForPhotoFragment(uploadSetId: String, photoToUpload: TreeSet<PhotoInformation>) {
        val fragment = AssetFileCommentsFragment.createAssetFileCommentsFragmentForPhotoSharing(uploadSetId, photoToUpload, true)
        replaceFragment(fragment, R.id.container)
    }

    private fun showCaptionsForVideoFragment(uploadSetId: String, video: VideoInformation) {
        val fragment = AssetFileCommentsFragment.createAssetFileCommentsFragmentForVideoSharing(uploadSetId, video, true)
        replaceFragment(fragment, R.id.container)
    }

    private fun showCaptionsForPhotoAndVideoFragment(uploadSetId: String, photoToUpload: TreeSet<PhotoInformation>, video: VideoInformation) {
        val fragment = AssetFileCommentsFragment.createAssetFileCommentsFragmentForPhotoVideoSharing(uploadSetId, photoToUpload, video, true)
        replaceFragment(fragment, R.id.container)
    }

    override fun onCommentsAdded() {}
}
