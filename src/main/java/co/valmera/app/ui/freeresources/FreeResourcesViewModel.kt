/*
 * Backs a screen that lists folders and videos of a batch or of free resources, loading them page
 * by page and running delete, rename, hide and folder-delete requests through DataManager. Each
 * request posts a loading Resource to its LiveData, runs on the io scheduler, and its callback on
 * the ui scheduler posts success or error. Errors also go to handleApiError with a Bundle and an
 * API name, which retryApiCall reads back to rerun the same request. Public fields hold the
 * paging, tag, sort and search state that every fetch turns into its JSON query, and the load
 * callbacks advance offset.
 */
package co.valmera.app.ui.freeresources

import android.app.Application
import android.os.Bundle
import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.ui.base.ApiError
import app.ui.base.AuthNavigator
import app.ui.base.BaseViewModel
import app.ui.base.Resource
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.freeresources.TagsListModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel
import co.valmera.app.data.model.resources.ResourceRenameModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.shield.kyvjj.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import app.data.DataManager
import app.ui.common.utils.StringUtils
import app.utils.AppConstants
import app.client.core.utils.ChatDateFormatter
import app.utils.DateUtils
import co.valmera.app.utils.events.BatchCodeEvent
import app.utils.rx.SchedulerProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import permission.model.PermissionEnum
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class FreeResourcesViewModel @Inject constructor(
        private val dataManager: DataManager,
        private val compositeDisposable: CompositeDisposable,
        private val schedulerProvider: SchedulerProvider,
        private val base: BaseViewModel,
        private val application: Application
) : ViewModel(), AuthNavigator {

    /**
     * Start index of the next page; the load callbacks add pageSize to it after a full page, so a
     * fresh list needs resetPaging before fetching.
     */
    var offset: Int = 0
    var pageSize = 20
    /**
     * After mergeTags this holds every tag from the last tag response, each with its isSelected
     * flag, not only the chosen ones.
     */
    var selectedTags = ArrayList<NameId>()
    var isTagged = false
    var isSelectionMode = false
    /**
     * Set by the debounced search stream and sent as the search field when StringUtils.isValid
     * accepts it.
     */
    var searchQuery: String? = null
    var helpVideo: HelpVideoData? = null
    var sortBy: String? = null
    /**
     * Sent with every resource fetch to pick the folder whose contents are listed.
     */
    var parentFolderId: Int = 0
    var selectedPosition: Int = 0
    /**
     * Its batchCode is sent with batch requests and may be replaced by a BatchCodeEvent when the
     * user isn't a co-owner.
     */
    var batch: BatchBaseModel? = null
    var coownerSettings: BatchCoownerSettings? = null
    /**
     * Picks the co-owner delete endpoint, is the only case in which fetchFreeResources sends a
     * request, and blocks batch code updates from the bus.
     */
    var isCoOwner = false
    /**
     * Set by callers; every resource callback, success or error, and resetPaging set it back to
     * false.
     */
    var isLoadingMore = false
    /**
     * True only after a page came back full, meaning another page may exist.
     */
    var hasMore = false
    /**
     * Taken from the response by the free and student loaders; the batch loader leaves it as it
     * was.
     */
    var sharingData: AppSharingData? = null

    /**
     * Each result pairs a private MutableLiveData, posted to from the callbacks, with a read-only
     * LiveData for observers.
     */
    private val _resourcesResult = MutableLiveData<Resource<FreeResourceV2ApiModel>>()
    val resourcesResult: LiveData<Resource<FreeResourceV2ApiModel>>
        get() = _resourcesResult

    private val _videoDeleteResult = MutableLiveData<Resource<BaseResponseModel>>()
    val videoDeleteResult: LiveData<Resource<BaseResponseModel>>
        get() = _videoDeleteResult

    private val _searchDone = MutableLiveData<Boolean>()
    val searchDone: LiveData<Boolean>
        get() = _searchDone

    private val _renameResult = MutableLiveData<Resource<ResourceRenameModel>>()
    val renameResult: LiveData<Resource<ResourceRenameModel>>
        get() = _renameResult

    private val _tagsResult = MutableLiveData<Resource<ArrayList<NameId>>>()
    val tagsResult: LiveData<Resource<ArrayList<NameId>>>
        get() = _tagsResult

    private val _activeResult = MutableLiveData<Resource<Boolean>>()
    val activeResult: LiveData<Resource<Boolean>>
        get() = _activeResult

    private val _folderDeleteResult = MutableLiveData<Resource<Boolean>>()
    val folderDeleteResult: LiveData<Resource<Boolean>>
        get() = _folderDeleteResult

    /**
     * Emits raw search text; setupSearchDebounce subscribes during init, so the lazy subject is
     * created at construction.
     */
    val publisher: PublishSubject<String> by lazy { PublishSubject.create<String>() }

    /**
     * The navigator is set on base before the other steps, which call through to base.
     */
    init {
        base.setNavigator(this)
        setupSearchDebounce()
        initHelpVideo()
        observeBatchCode()
    }

    /**
     * These AuthNavigator methods all forward to base; retryApiCall is the only one handled here.
     */
    override fun hasBatchAccess(): Boolean {
        return base.hasBatchAccess()

    }

    override fun requestPermissions(vararg permissions: String): Array<PermissionEnum?> {
        return base.requestPermissions(*permissions)
    }

    override fun isSubscribed(): Boolean {
        return base.isSubscribed()
    }

    override fun handleApiError(error: RetrofitException?, bundle: Bundle?, apiName: String?) {
        base.handleApiError(error, bundle, apiName)
    }

    override fun getHelpVideoList(): ArrayList<HelpVideoData?>? {
        return base.getHelpVideoList()
    }

    override fun isDownloadAllowed(): Boolean {
        return base.isDownloadAllowed()
    }

    override fun isBatchLocked(): Boolean {
        return base.isBatchLocked()
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return base.getOrganizationDetails()
    }

    /**
     * Reruns a failed call from the Bundle its error handler saved, reading values under the same
     * PARAM_ keys. A null Bundle or name, or an unknown name, does nothing. The fetch branches
     * ignore the saved folder and batch values and use the current fields instead.
     */
    override fun retryApiCall(params: Bundle?, apiName: String?) {
        if (params != null && apiName != null) {
            when (apiName) {
                GET_TAGS_API -> {
                    fetchTags()
                }
                GET_FREE_RESOURCES_API -> {
                    fetchFreeResources()
                }
                GET_BATCH_RESOURCES_API -> {
                    fetchBatchResources()
                }
                GET_BATCH_RESOURCES_API_FOR_STUDENT -> {
                    fetchStudentBatchResources()
                }
                DELETE_RESOURCES_API -> {
                    // Bundle.getInt returns 0 when the key is missing.
                    deleteVideo(params.getInt(PARAM_VIDEO_ID))
                }
                API_RENAME_BATCH_RESOURCE -> {
                    renameBatchResource(params.getInt(PARAM_VIDEO_ID),
                            params.getString(PARAM_RESOURCE_NAME)!!, params.getInt(PARAM_ITEM_POSITION))
                }
                API_RENAME_FREE_RESOURCE -> {
                    renameFreeResource(params.getInt(PARAM_VIDEO_ID),
                            params.getString(PARAM_RESOURCE_NAME)!!, params.getInt(PARAM_ITEM_POSITION))
                }
                API_ACTIVE_INACTIVE -> {
                    toggleActive(params.getInt(PARAM_VIDEO_ID), params.getBoolean(PARAM_ACTIVE_INACTIVE))
                }
                API_DELETE_FOLDER -> {
                    deleteFolder(params.getInt(PARAM_FOLDER_ID), params.getBoolean(PARAM_IS_VIDEO_RESOURCE))
                }
                API_DELETE_BATCH_RESOURCE_FOLDER -> {
                    deleteBatchFolder(params.getInt(PARAM_FOLDER_ID))
                }
            }
        }
    }

    // Api requests.
    fun deleteVideo(contentId: Int) {
        // Every request below follows the same pattern: post loading, subscribe on io, observe on
        // ui, and keep the Disposable in compositeDisposable.
        _videoDeleteResult.postValue(Resource.loading())

        // A co-owner deletes with a body such as {"videosIdColl":[42]}; anyone else sends the
        // batch code and the id directly.
        val request = if (isCoOwner)
            dataManager.deleteCoownerVideos(dataManager.accessToken, buildVideosIdBody(contentId))
        else
            dataManager.deleteBatchVideos(dataManager.accessToken, batch?.batchCode, contentId)

        compositeDisposable.add(request.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(
                { onVideoDeleted(it!!) }, { onVideoDeleteError(contentId, it) }))
    }

    /**
     * Does nothing unless isCoOwner is true, so no loading state is posted in that case either.
     */
    fun fetchFreeResources() {
        if (isCoOwner) {
            _resourcesResult.postValue(Resource.loading())
            // Built from the current offset, so a second call after a full page asks for the next
            // page; the student id -1 is passed by every fetch here.
            compositeDisposable.add(dataManager.getFreeResources(dataManager.accessToken, parentFolderId, buildResourceQuery(
                    buildSelectedTagsString(), pageSize, offset, sortBy, searchQuery, -1)).subscribeOn(
                    schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({ onFreeResourcesLoaded(it!!) }, { onFreeResourcesError(it) }))
        }
    }

    fun fetchBatchResources() {
        _resourcesResult.postValue(Resource.loading())
        compositeDisposable.add(dataManager.getBatchResources(dataManager.accessToken, batch?.batchCode, parentFolderId, buildResourceQuery(
                buildSelectedTagsString(), pageSize, offset, sortBy, searchQuery, -1)).subscribeOn(
                schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({ onBatchResourcesLoaded(it!!) }, {
            onBatchResourcesError(it)
        }))
    }

    fun fetchStudentBatchResources() {
        _resourcesResult.postValue(Resource.loading())
        compositeDisposable.add(dataManager.getStudentBatchResources(dataManager.accessToken, batch?.batchCode, parentFolderId, buildResourceQuery(
                buildSelectedTagsString(), pageSize, offset, sortBy, searchQuery, -1)).subscribeOn(
                schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(
                { onStudentBatchResourcesLoaded(it!!) }, { onStudentBatchResourcesError(it) }))
    }

    fun fetchTags() {
        _tagsResult.postValue(Resource.loading())
        // Passes YesNo.YES, the current batch code and null; the response is merged into
        // selectedTags before being posted.
        compositeDisposable.add(dataManager.getTags(dataManager.accessToken, AppConstants.YesNo.YES.value, batch?.batchCode, null).subscribeOn(
                schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({ onTagsLoaded(it!!) }, { onTagsError(it) }))
    }

    /**
     * The same hidden flag goes into the request body and into the success result, so observers
     * receive the state that was requested.
     */
    fun toggleActive(id: Int, hidden: Boolean) {
        _activeResult.postValue(Resource.loading())
        compositeDisposable.add(dataManager.updateResourceStatus(dataManager.accessToken, batch?.batchCode, id, buildHiddenBody(hidden)).subscribeOn(
                schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({ onActiveInactiveSuccess(hidden, it) }, {
            onActiveInactiveError(id, hidden, it)
        }))
    }

    /**
     * The position is only carried through to the result so the caller can update that row.
     */
    fun renameBatchResource(id: Int, resourceName: String, positionInList: Int) {
        _renameResult.postValue(Resource.loading())
        compositeDisposable.add(dataManager.renameBatchResource(dataManager.accessToken, id, buildNameBody(resourceName)).subscribeOn(
                schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(
                { onBatchResourceRenamed(resourceName, positionInList, it) }, { onBatchResourceRenameError(id, positionInList, resourceName, it) }))
    }

    /**
     * Differs from renameBatchResource in its endpoint and in sending the name under "title"
     * instead of "name".
     */
    fun renameFreeResource(id: Int, resourceName: String, positionInList: Int) {
        _renameResult.postValue(Resource.loading())
        compositeDisposable.add(dataManager.renameFreeResource(dataManager.accessToken, id, buildTitleBody(resourceName)).subscribeOn(
                schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(
                { onFreeResourceRenamed(resourceName, positionInList, it) }, { onFreeResourceRenameError(id, positionInList, resourceName, it) }))
    }

    /**
     * The flag picks the free or the batch endpoint; both receive the same folderIdColl body.
     */
    fun deleteFolder(folderId: Int, isFreeResource: Boolean) {
        _folderDeleteResult.postValue(Resource.loading())

        val request = if (isFreeResource)
            dataManager.deleteFreeFolder(dataManager.accessToken, buildFolderIdBody(folderId))
        else dataManager.deleteBatchFolderV2(dataManager.accessToken, buildFolderIdBody(folderId))

        compositeDisposable.add(
                request.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(
                        { onFolderDeleted(it!!) }, { onFolderDeleteError(folderId, isFreeResource, it) }))
    }

    fun deleteBatchFolder(folderId: Int) {
        _folderDeleteResult.postValue(Resource.loading())

        // The catch covers exceptions thrown while the request is built; errors from the stream
        // itself go to onBatchFolderDeleteError.
        try {
            compositeDisposable.add(dataManager.deleteBatchFolder(dataManager.accessToken, batch?.batchCode, buildFolderIdBody(folderId))
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe({ onBatchFolderDeleted(it!!) }, { onBatchFolderDeleteError(folderId, it) }))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Callbacks.
    private fun onVideoDeleted(response: BaseResponseModel) {
        _videoDeleteResult.postValue(Resource.success(response))
    }

    /**
     * Sets hasMore from the page size: with pageSize 20, 12 folders plus 8 videos make 20, so
     * hasMore is true and offset goes from 0 to 20; 15 items in all leave hasMore false and offset
     * unchanged.
     */
    private fun onStudentBatchResourcesLoaded(resourceModel: FreeResourceV2ApiModel) {
        isLoadingMore = false
        sharingData = resourceModel.data.shareabilityDialogData
        if (resourceModel.data.folders.size + resourceModel.data.videos.size < pageSize) {
            hasMore = false
        } else {
            hasMore = true
            offset += pageSize
        }

        _resourcesResult.postValue(Resource.success(resourceModel))
    }

    /**
     * The error is cast to RetrofitException, which becomes null for any other Throwable and is
     * passed on like that.
     */
    private fun onStudentBatchResourcesError(error: Throwable) {
        isLoadingMore = false
        val apiErr = error as? RetrofitException
        _resourcesResult.postValue(Resource.error(ApiError(apiErr), null))

        val params = Bundle()
        // The folder id is stored as a String here but as a Serializable in the free-resource
        // handler; retryApiCall reads neither.
        params.putString(PARAM_PARENT_FOLDER_ID, parentFolderId.toString())
        params.putString(PARAM_BATCH_ID, batch?.batchCode)
        handleApiError(apiErr, params, GET_BATCH_RESOURCES_API_FOR_STUDENT)
    }

    private fun onVideoDeleteError(videoId: Int, error: Throwable) {
        val apiErr = error as? RetrofitException
        _videoDeleteResult.postValue(Resource.error(ApiError(apiErr), null))

        val params = Bundle()
        // Saved so retryApiCall can call deleteVideo again with the same id.
        params.putInt(PARAM_VIDEO_ID, videoId)
        handleApiError(apiErr, params, DELETE_RESOURCES_API)
    }

    /**
     * Same paging rule as the student loader, but sharingData is not touched.
     */
    private fun onBatchResourcesLoaded(resourceModel: FreeResourceV2ApiModel) {
        isLoadingMore = false
        if (resourceModel.data.folders.size + resourceModel.data.videos.size < pageSize) {
            hasMore = false
        } else {
            hasMore = true
            offset += pageSize
        }
        _resourcesResult.postValue(Resource.success(resourceModel))
    }

    private fun onBatchResourcesError(error: Throwable) {
        isLoadingMore = false
        val apiErr = error as? RetrofitException
        _resourcesResult.postValue(Resource.error(ApiError(apiErr), null))

        val params = Bundle()
        params.putString(PARAM_PARENT_FOLDER_ID, parentFolderId.toString())
        params.putString(PARAM_BATCH_ID, batch?.batchCode)
        handleApiError(apiErr, params, GET_BATCH_RESOURCES_API)
    }

    private fun onFreeResourcesLoaded(resourceModel: FreeResourceV2ApiModel) {
        isLoadingMore = false
        sharingData = resourceModel.data.shareabilityDialogData
        if (resourceModel.data.folders.size + resourceModel.data.videos.size < pageSize) {
            hasMore = false
        } else {
            hasMore = true
            offset += pageSize
        }
        _resourcesResult.postValue(Resource.success(resourceModel))
    }

    private fun onFreeResourcesError(error: Throwable) {
        isLoadingMore = false
        val apiErr = error as? RetrofitException
        _resourcesResult.postValue(Resource.error(ApiError(apiErr), null))

        val params = Bundle()
        // Only the folder id is saved, since free resources are fetched without a batch code.
        params.putSerializable(PARAM_PARENT_FOLDER_ID, parentFolderId)
        handleApiError(apiErr, params, GET_FREE_RESOURCES_API)
    }

    /**
     * mergeTags runs first and sets isSelected on the objects of this response list, so the posted
     * list already carries the user's earlier selections.
     */
    private fun onTagsLoaded(response: TagsListModel) {
        mergeTags(response.tagsList.list)
        _tagsResult.postValue(Resource.success(response.tagsList.list))
    }

    /**
     * The response body is not used; success reports the hidden flag that was sent.
     */
    private fun onActiveInactiveSuccess(hidden: Boolean, response: BaseResponseModel) {
        _activeResult.postValue(Resource.success(hidden))
    }

    private fun onTagsError(error: Throwable) {
        val apiErr = error as? RetrofitException
        _tagsResult.postValue(Resource.error(ApiError(apiErr), null))
        // An empty bundle is passed, since retryApiCall acts only on a non-null one.
        handleApiError(apiErr, Bundle(), GET_TAGS_API)
    }

    private fun onActiveInactiveError(id: Int, hidden: Boolean, error: Throwable) {
        val apiErr = error as? RetrofitException
        _activeResult.postValue(Resource.error(ApiError(apiErr), null))

        // Both values are needed so retryApiCall can resend the same status change.
        val params = Bundle()
        params.putInt(PARAM_VIDEO_ID, id)
        params.putBoolean(PARAM_ACTIVE_INACTIVE, hidden)
        handleApiError(apiErr, params, API_ACTIVE_INACTIVE)
    }

    private fun onBatchResourceRenamed(resourceName: String, positionInList: Int, response: BaseResponseModel) {
        // The new name comes from the request, not the response; only the message is taken from
        // the server.
        _renameResult.postValue(Resource.success(ResourceRenameModel(resourceName, response.message, positionInList)))
    }

    private fun onBatchResourceRenameError(id: Int, positionInList: Int, resourceName: String, error: Throwable) {
        val params = Bundle()
        params.putInt(PARAM_VIDEO_ID, id)
        params.putInt(PARAM_ITEM_POSITION, positionInList)
        params.putString(PARAM_RESOURCE_NAME, resourceName)

        val apiErr = error as? RetrofitException
        _renameResult.postValue(Resource.error(ApiError(apiErr), null))
        // Unlike the other handlers, this one calls handleApiError only when the error is a
        // RetrofitException.
        apiErr?.let {
            handleApiError(apiErr, params, API_RENAME_BATCH_RESOURCE)
        }
    }

    private fun onFreeResourceRenamed(resourceName: String, positionInList: Int, response: BaseResponseModel) {
        _renameResult.postValue(Resource.success(ResourceRenameModel(resourceName, response.message, positionInList)))
    }

    private fun onFreeResourceRenameError(id: Int, positionInList: Int, resourceName: String, error: Throwable) {
        val params = Bundle()
        params.putInt(PARAM_VIDEO_ID, id)
        params.putInt(PARAM_ITEM_POSITION, positionInList)
        params.putString(PARAM_RESOURCE_NAME, resourceName)

        val apiErr = error as? RetrofitException
        _renameResult.postValue(Resource.error(ApiError(apiErr), null))
        apiErr?.let {
            handleApiError(apiErr, params, API_RENAME_FREE_RESOURCE)
        }
    }

    private fun onFolderDeleted(response: BaseResponseModel) {
        _folderDeleteResult.postValue(Resource.success(true))
    }

    private fun onFolderDeleteError(id: Int, isFreeResource: Boolean, error: Throwable) {
        val apiErr = error as? RetrofitException
        _folderDeleteResult.postValue(Resource.error(ApiError(apiErr), null))

        val params = Bundle()
        params.putInt(PARAM_FOLDER_ID, id)
        // Saved under PARAM_IS_VIDEO_RESOURCE and read back from the same key, so a retry hits the
        // same free or batch endpoint.
        params.putBoolean(PARAM_IS_VIDEO_RESOURCE, isFreeResource)
        handleApiError(apiErr, params, API_DELETE_FOLDER)
    }

    private fun onBatchFolderDeleted(response: BaseResponseModel) {
        _folderDeleteResult.postValue(Resource.success(true))
    }

    private fun onBatchFolderDeleteError(id: Int, error: Throwable) {
        // The error is cast twice, once for the LiveData and once for handleApiError; both casts
        // give the same value.
        _folderDeleteResult.postValue(Resource.error(ApiError(error as? RetrofitException), null))
        val params = Bundle().apply {
            putInt(PARAM_FOLDER_ID, id)
        }
        handleApiError(error as? RetrofitException, params, API_DELETE_BATCH_RESOURCE_FOLDER)
    }

    /**
     * Keeps the first non-null help video of type ADD_BATCH_MATERIAL and stops; if none matches,
     * helpVideo stays null.
     */
    fun initHelpVideo() {
        getHelpVideoList()?.forEach {
            if (it != null) {
                if (it.type == AppConstants.HelpVideoType.ADD_BATCH_MATERIAL.value) {
                    helpVideo = it
                    return
                }
            }
        }
    }

    /**
     * Debounce passes a value on only after 750 ms without a newer one, so typing "a", "ab", "abc"
     * quickly yields just "abc".
     */
    private fun setupSearchDebounce() {
        val searchDisposable = publisher.debounce(750, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe({ onSearchChanged(it) }, { it.printStackTrace() })
        compositeDisposable.add(searchDisposable)
    }

    /**
     * Posts true on every settled query, including one equal to the last.
     */
    private fun onSearchChanged(query: String) {
        searchQuery = query
        _searchDone.postValue(true)
    }

    /**
     * Listens on the application's bus for the ViewModel's lifetime through compositeDisposable;
     * events of other types are ignored.
     */
    private fun observeBatchCode() {
        compositeDisposable.add((application as ValmeraApplication).rxBus().toObservable().subscribe { event ->
            when (event) {
                is BatchCodeEvent -> onBatchCodeUpdated(event)
            }
        })
    }

    /**
     * Does nothing when batch is null, since the safe call skips the assignment.
     */
    private fun onBatchCodeUpdated(event: BatchCodeEvent) {
        if (!isCoOwner) {
            batch?.batchCode = event.batchCode
        }
    }

    // Fills the {videoName} and {videoId} placeholders of the given template.
    fun buildShareText(template: String?, videoName: String?, videoId: String?): String {
        // A null template, name or encoded id is treated as an empty string, so the result is
        // never null.
        val text = template ?: ""
        val encodedId = StringUtils.encode(videoId) ?: ""
        return text.replace("{videoName}", videoName ?: "").replace("{videoId}", encodedId)
    }

    /**
     * Wraps one id in the array form the co-owner delete endpoint takes, e.g.
     * {"videosIdColl":[42]}.
     */
    private fun buildVideosIdBody(videoId: Int): JsonObject {
        val videoIds = JsonObject()
        val videosIdColl = JsonArray()
        videosIdColl.add(videoId)
        videoIds.add(KEY_VIDEOS_ID_COLL, videosIdColl)

        return videoIds
    }

    private fun buildTitleBody(resourceName: String): JsonObject {
        val nameBody = JsonObject()
        nameBody.apply {
            addProperty(KEY_TITLE, resourceName)
        }
        return nameBody
    }

    private fun buildNameBody(resourceName: String): JsonObject {
        val nameBody = JsonObject()
        nameBody.apply {
            addProperty(KEY_NAME, resourceName)
        }
        return nameBody
    }

    /**
     * Joins the ids of selected tags with commas, e.g. ids 3 (selected), 5 (not) and 8 (selected)
     * give "3,8". An empty list returns null, while a list with nothing selected returns an empty
     * string.
     */
    public fun buildSelectedTagsString(): String? {
        if (selectedTags.isNotEmpty()) {
            val tags = StringBuilder()

            for (i in 0..selectedTags.size - 1) {
                val tag = selectedTags[i]

                if (tag.isSelected) if (tags.isEmpty()) {
                    tags.append(tag.id)
                } else tags.append(",").append(tag.id)
            }

            return tags.toString()
        }

        return null
    }

    /**
     * Gson stores a null tags value as JSON null, so "tags" is always present; sortBy, search and
     * studentId appear only when StringUtils accepts them. For example tags "3,8", limit 20 and
     * offset 40 give {"tags":"3,8","limit":20,"offset":40}.
     */
    private fun buildResourceQuery(tags: String?, limit: Int, offset: Int, sortBy: String?, searchQuery: String?, studentId: Int): JsonObject {
        val resourceQuery = JsonObject()
        resourceQuery.apply {
            addProperty(KEY_TAGS, tags)
            addProperty(KEY_LIMIT, limit)
            addProperty(KEY_OFFSET, offset)
            if (StringUtils.isValid(sortBy))
                addProperty(KEY_SORT_BY, sortBy)
            if (StringUtils.isValid(searchQuery))
                addProperty(KEY_SEARCH, searchQuery)
            if (StringUtils.isValidId(studentId))
                addProperty(KEY_STUDENT_ID, studentId)
        }
        return resourceQuery
    }

    /**
     * Produces {"folderIdColl":[id]}; on an exception it returns null and that null is passed to
     * the request.
     */
    private fun buildFolderIdBody(folderId: Int): JsonObject? {
        return try {
            val body = JsonObject()
            val idArray = JsonArray()
            idArray.add(folderId)
            body.add(KEY_FOLDER_ID_COLL, idArray)
            body
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun buildHiddenBody(isHidden: Boolean): JsonObject {
        val hiddenObj = JsonObject()
        // Hidden = true sends YesNo.YES under "isHidden", and hidden = false sends YesNo.NO.
        // Callers pass the same flag to onActiveInactiveSuccess.
        val value = if (isHidden) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value
        hiddenObj.addProperty(KEY_HIDDEN, value)
        return hiddenObj
    }

    /**
     * Compares against the user id held by DataManager.
     */
    fun isCurrentUser(userId: Int): Boolean {
        return dataManager.userId == userId
    }

    /**
     * Restores the same values the fields start with, so the next fetch asks for the first page.
     */
    fun resetPaging() {
        offset = 0
        pageSize = 20
        hasMore = false
        isLoadingMore = false
    }

    /**
     * Replaces selectedTags with the tags from the server, keeping the selection of any that were
     * selected before. A null list leaves selectedTags as it is.
     */
    fun mergeTags(tagsList: ArrayList<NameId>?) {
        if (tagsList != null) {
            val availableTags = SparseArray<NameId?>()

            for (tag in tagsList) {
                // Keyed by id, so a duplicate id keeps the later tag.
                availableTags.put(tag.id, tag)
            }

            for (selectedTag in selectedTags) {
                if (selectedTag.isSelected) {
                    // Selected tags the server no longer returns are dropped, since only ids found
                    // in availableTags are marked.
                    availableTags.get(selectedTag.id)?.setIsSelected(true)
                }
            }

            // SparseArray iterates by ascending key, so the new list is ordered by tag id, not by
            // server order.
            val tempList: ArrayList<NameId> = java.util.ArrayList<NameId>()
            val size: Int = availableTags.size()
            for (i in 0 until size) {
                val tag = availableTags.valueAt(i)
                tag?.let { tempList.add(it) }
            }
            selectedTags = tempList
        }
    }

    /**
     * Text containing any letter is handed to ChatDateFormatter; anything else is parsed with the
     * chat time format and rebuilt as hours, minutes and seconds.
     */
    fun formatDuration(duration: String): String {
        val pattern = ".*[a-zA-Z].*"
        if (pattern.toRegex().matches(duration)) return ChatDateFormatter.getInstance()
                .format(duration) else {
            val date: Date? = DateUtils.parse(duration, application.getString(R.string.time_format_date_chat))
            var durationFormat: String = ""
            if (date != null) {
                val calendar: Calendar = Calendar.getInstance()
                calendar.time = date

                // Each nonzero field goes through DateUtils.pad and each zero field becomes "00",
                // so a parsed time of 0 h 3 m 7 s gives "00:" + pad("3") + ":" + pad("7").
                durationFormat = if (calendar.get(Calendar.HOUR_OF_DAY) != 0) DateUtils.pad(calendar.get(Calendar.HOUR_OF_DAY).toString()) + ":" else "00:"
                durationFormat += if (calendar.get(Calendar.MINUTE) != 0) DateUtils.pad(calendar.get(Calendar.MINUTE).toString()) + ":" else "00:"
                durationFormat += if (calendar.get(Calendar.SECOND) != 0) DateUtils.pad(calendar.get(Calendar.SECOND).toString()) else "00"

                if (durationFormat == "00") {
                    durationFormat = "00:00"
                }
            }

            // Returns an empty string when the text couldn't be parsed.
            return durationFormat
        }
    }

    companion object {
        /**
         * The API_ and GET_ names tag each failed call for handleApiError and are matched in
         * retryApiCall; the PARAM_ keys name the saved Bundle values, and the KEY_ values are the
         * JSON field names sent to the server.
         */
        private const val API_DELETE_FOLDER = "API_DELETE_FOLDER"
        private const val API_DELETE_BATCH_RESOURCE_FOLDER = "API_DELETE_BATCH_RESOURCE_FOLDER"
        private const val API_ACTIVE_INACTIVE = "API_ACTIVE_INACTIVE"
        private const val API_RENAME_FREE_RESOURCE = "API_RENAME_FREE_RESOURCE"
        private const val API_RENAME_BATCH_RESOURCE = "API_RENAME_BATCH_RESOURCE"
        private const val DELETE_RESOURCES_API = "DELETE_RESOURCES_API"
        private const val GET_BATCH_RESOURCES_API_FOR_STUDENT = "GET_BATCH_RESOURCES_API_FOR_STUDENT"
        private const val GET_BATCH_RESOURCES_API = "GET_BATCH_RESOURCES_API"
        private const val GET_FREE_RESOURCES_API = "GET_FREE_RESOURCES_API"
        private const val GET_TAGS_API = "GET_TAGS_API"

        private const val PARAM_FOLDER_ID = "PARAM_FOLDER_ID"
        private const val PARAM_IS_VIDEO_RESOURCE = "PARAM_IS_VIDEO_RESOURCE"
        private const val PARAM_VIDEO_ID = "PARAM_VIDEO_ID"
        private const val PARAM_PARENT_FOLDER_ID = "PARAM_PARENT_FOLDER_ID"
        private const val PARAM_BATCH_ID = "PARAM_BATCH_ID"
        private const val PARAM_ACTIVE_INACTIVE = "PARAM_ACTIVE_INACTIVE"
        private const val PARAM_ITEM_POSITION = "PARAM_ITEM_POSITION"
        private const val PARAM_RESOURCE_NAME = "PARAM_RESOURCE_NAME"

        private const val KEY_NAME = "name"
        private const val KEY_TITLE = "title"
        private const val KEY_FOLDER_ID_COLL = "folderIdColl"
        private const val KEY_VIDEOS_ID_COLL = "videosIdColl"
        private const val KEY_TAGS = "tags"
        private const val KEY_LIMIT = "limit"
        private const val KEY_OFFSET = "offset"
        private const val KEY_SORT_BY = "sortBy"
        private const val KEY_SEARCH = "search"
        private const val KEY_STUDENT_ID = "studentId"
        private const val KEY_HIDDEN = "isHidden"
    }

}
