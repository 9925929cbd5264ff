package com.synetro.android.activities

import com.synetro.android.models.PhotoInformation
import com.synetro.android.models.VideoInformation
import java.util.TreeSet

/**
 * The host of the share screens: told what was stored for upload, under which upload set id, and
 * when the captions are done.
 */
interface ShareListener {
    fun onClusterPhotoPicked(uploadSetId: String, photoToUpload: TreeSet<PhotoInformation>)

    fun onClusterVideoPicked(uploadSetId: String, video: VideoInformation)

    fun onClusterPhotoVideoPicked(uploadSetId: String, photoToUpload: TreeSet<PhotoInformation>, video: VideoInformation)

    fun onCommentsAdded()
}
