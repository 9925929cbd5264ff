package com.synetro.android.application

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.synetro.android.BuildConfig
import com.synetro.android.api.ApiRequest
import com.synetro.android.api.GetUserDetailsRequest
import com.synetro.android.api.NewApiRequest
import com.synetro.android.daos.DaoMaster
import com.synetro.android.daos.DaoSession
import com.synetro.android.models.ClusterUser
import com.synetro.android.responses.ApiResponse
import com.synetro.android.responses.UserDetailsResponse
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import java.io.File
import java.io.IOException

/**
 * The app object: settings, the JSON mapper, the upload database, the network queue and the
 * signed-in user, one of each for the whole app.
 */
class ClusterApplication : Application() {

    /** Which build of the app this is. */
    enum class PRODUCT_FLAVOR { TRIPCAST }

    /** The views of a cluster that its tabs can show. */
    enum class TAB_FRAGMENTS { FEED_FRAGMENT, GRID_FRAGMENT, MAP_FRAGMENT, ACTIVITY_FRAGMENT, MEMBERS_FRAGMENT }

    private var mapper: ObjectMapper? = null
    private var daoSession: DaoSession? = null
    private var requestQueue: RequestQueue? = null
    private var user: ClusterUser? = null

    /** No analytics service is used: tracked events are only logged and kept here until flushed. */
    private val trackedEvents = ArrayList<String>()

    override fun onCreate() {
        super.onCreate()
        instance = this
        // A signed-in user's requests carry the token kept at sign-in, also after a restart.
        val token = getApplicationPreferences().getString("oauth_access_token", null)
        ApiRequest.setOauthToken(token)
        NewApiRequest.getInstance().setAuthToken(token)
    }

    fun getApplicationPreferences(): SharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** Reads the server's JSON. Properties the models do not know are skipped. */
    @Synchronized
    fun getMapper(): ObjectMapper = mapper ?: ObjectMapper().also {
        it.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mapper = it
    }

    @Synchronized
    fun getDaoSession(): DaoSession = daoSession ?: DaoMaster(DaoMaster.DevOpenHelper(this, DATABASE_NAME, null).writableDatabase)
            .newSession().also { daoSession = it }

    @Synchronized
    fun getRequestQueue(): RequestQueue = requestQueue
            // Volley.newRequestQueue's way, without the pre-Gingerbread branch that needs AndroidHttpClient
            ?: RequestQueue(DiskBasedCache(File(cacheDir, "volley")), BasicNetwork(HurlStack())).also { it.start(); requestQueue = it }

    /**
     * The signed-in user, as last set, also after a restart; null when signed out. Named
     * getUser for Java (Context has a getUser of its own, with another return type).
     */
    @Synchronized
    @JvmName("getUser")
    fun signedInUser(): ClusterUser? {
        if (user == null) {
            val json = getApplicationPreferences().getString(USER_KEY, null) ?: return null
            try {
                user = getMapper().readValue(json, ClusterUser::class.java)
            } catch (e: IOException) {
                Log.w(TAG, "Stored user unreadable", e)
            }
        }
        return user
    }

    /** Keeps the signed-in user, or forgets it when null. */
    @Synchronized
    fun setUser(user: ClusterUser?) {
        this.user = user
        val editor = getApplicationPreferences().edit()
        if (user == null) {
            editor.remove(USER_KEY).remove(USER_ID_KEY)
        } else {
            editor.putString(USER_KEY, getMapper().writeValueAsString(user)).putString(USER_ID_KEY, user.id)
        }
        editor.commit()
    }

    /** Fetches the signed-in user, once the token is set, and keeps it (and its last name, for naming a family space). */
    fun getUserInformation() {
        GetUserDetailsRequest().get(object : ApiRequest.ApiResponseListener {
            override fun onSuccess(response: ApiResponse) {
                val user = (response.deserializedResult as UserDetailsResponse).user
                setUser(user)
                getApplicationPreferences().edit().putString("last_name", user.names.lastName).commit()
            }

            override fun onFailure(response: ApiResponse?) {
            }
        })
    }

    /** Deletes the files the screens cache, such as the cluster list and the feeds. */
    fun deleteCache() {
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun trackEvent(name: String, properties: Map<String, String>?) {
        val event = if (properties == null) name else "$name $properties"
        Log.i(TAG, "Event: $event")
        synchronized(trackedEvents) { trackedEvents.add(event) }
    }

    fun flushEvents() {
        synchronized(trackedEvents) {
            Log.i(TAG, "Flushing ${trackedEvents.size} events")
            trackedEvents.clear()
        }
    }

    companion object {
        private const val TAG = "ClusterApplication"
        private const val PREFERENCES_NAME = "cluster_preferences"
        private const val DATABASE_NAME = "cluster-uploads-db"

        /**
         * The signed-in user is kept as JSON under this key, so that it outlives a restart, and
         * the user's id under "cluster_user_id", where the screens read it.
         */
        private const val USER_KEY = "cluster_user"
        private const val USER_ID_KEY = "cluster_user_id"

        private lateinit var instance: ClusterApplication

        @JvmStatic
        fun getInstance(): ClusterApplication = instance

        @JvmStatic
        fun getClusterVersionNumber(): String = BuildConfig.VERSION_NAME
    }
}
