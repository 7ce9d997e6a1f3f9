/*
 * Runs the free-resources view model against the in-process backend seed, signed in with batch
 * B101 set before every test. Most checks go through next, which observes a result LiveData, fires
 * one call and returns its first non-loading value. Deletes and hiding are then confirmed by
 * reading the seed itself.
 */
package co.valmera.app.ui.freeresources

import app.ui.base.Resource
import backend.Backend
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.utils.events.BatchCodeEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class FreeResourcesViewModelTest : AppTest() {
    private val vm by lazy { component.freeResourcesViewModel() }

    @Before
    fun setUp() {
        signIn(1)
        vm.batch = BatchBaseModel("B101")
    }

    /**
     * Values replayed to the new observer are cleared before call runs, so only results of this
     * call count. The observer is never removed, so each use adds one more.
     */
    private fun <T> androidx.lifecycle.LiveData<Resource<T>>.next(call: () -> Unit): Resource<T> {
        val values = mutableListOf<Resource<T>>()
        observeForever { values.add(it) }
        values.clear()
        call()
        waitUntil { values.any { it.status != Resource.Status.LOADING } }
        return values.first { it.status != Resource.Status.LOADING }
    }

    private fun names(result: Resource<co.valmera.app.data.model.resources.FreeResourceV2ApiModel>) =
        result.data!!.data.let { it.folders + it.videos }.map { it.name }

    /**
     * Null selects the free list, otherwise the array for that batch code; returns the stored ids.
     */
    private fun stored(batch: String?) = (if (batch == null) Backend.seed.getAsJsonObject("resources").getAsJsonArray("free")
        else Backend.seed.getAsJsonObject("resources").getAsJsonObject("batches").getAsJsonArray(batch)).map { it.asJsonObject.get("id").asInt }

    @Test
    fun aCoOwnerListsFreeResourcesPageByPage() {
        vm.isCoOwner = true
        vm.pageSize = 2
        // With pageSize 2 the three free items arrive as two, then one. The short page turns
        // hasMore false and leaves offset at 2.
        assertEquals(listOf("Algebra basics", "Quadratics"), names(vm.resourcesResult.next { vm.fetchFreeResources() }))
        assertTrue(vm.hasMore)
        assertEquals(2, vm.offset)
        assertEquals(listOf("Linear equations"), names(vm.resourcesResult.next { vm.fetchFreeResources() }))
        assertFalse(vm.hasMore)
        assertEquals(2, vm.offset)
    }

    @Test
    fun batchListsShowHiddenResourcesAndStudentListsDoNot() {
        // Friction is hidden: the batch list shows it and the student list does not. resetPaging
        // clears the paging left by the first fetch.
        assertEquals(listOf("Week 1", "Friction", "Newton's laws"), names(vm.resourcesResult.next { vm.fetchBatchResources() }))
        vm.resetPaging()
        assertEquals(listOf("Week 1", "Newton's laws"), names(vm.resourcesResult.next { vm.fetchStudentBatchResources() }))
    }

    @Test
    fun fetchedTagsKeepEarlierSelections() {
        // Tag 1 is not among the fetched tags, so only 3 keeps its selection and the tag string
        // becomes "3". The next batch fetch then returns only Friction.
        vm.selectedTags = arrayListOf(NameId(3, "Revision", true), NameId(1, "Algebra", true))
        val tags = vm.tagsResult.next { vm.fetchTags() }.data!!
        assertEquals(listOf(2 to false, 3 to true), tags.map { it.id to it.isSelected })
        assertEquals("3", vm.buildSelectedTagsString())
        assertEquals(listOf("Friction"), names(vm.resourcesResult.next { vm.fetchBatchResources() }))
    }

    @Test
    fun renamesReportTheNewNameAndPosition() {
        val batch = vm.renameResult.next { vm.renameBatchResource(201, "Newton's three laws", 4) }.data!!
        assertEquals(Triple("Newton's three laws", "Renamed to Newton's three laws", 4), Triple(batch.name, batch.message, batch.position))
        assertEquals("Renamed to Graphs", vm.renameResult.next { vm.renameFreeResource(101, "Graphs", 0) }.data!!.message)
    }

    @Test
    fun hidingSendsYesAndStudentsNoLongerSeeIt() {
        // The seed stores the hidden flag as 1, and the student list then drops the item.
        assertEquals(true, vm.activeResult.next { vm.toggleActive(201, true) }.data)
        val newton = Backend.seed.getAsJsonObject("resources").getAsJsonObject("batches").getAsJsonArray("B101").map { it.asJsonObject }.first { it.get("id").asInt == 201 }
        assertEquals(1, newton.get("isHidden").asInt)
        assertEquals(listOf("Week 1"), names(vm.resourcesResult.next { vm.fetchStudentBatchResources() }))
    }

    @Test
    fun videosAreDeletedByIdListForCoOwnersAndByBatchCodeForOthers() {
        vm.isCoOwner = true
        // Both delete paths must succeed and remove the id from the stored list they target.
        assertEquals(Resource.Status.SUCCESS, vm.videoDeleteResult.next { vm.deleteVideo(101) }.status)
        assertFalse(101 in stored(null))
        vm.isCoOwner = false
        assertEquals(Resource.Status.SUCCESS, vm.videoDeleteResult.next { vm.deleteVideo(201) }.status)
        assertFalse(201 in stored("B101"))
    }

    @Test
    fun foldersAreDeletedWithWhatTheyHold() {
        assertEquals(true, vm.folderDeleteResult.next { vm.deleteFolder(1, true) }.data)
        assertEquals(listOf(101, 102), stored(null))
        assertEquals(true, vm.folderDeleteResult.next { vm.deleteBatchFolder(11) }.data)
        assertEquals(listOf(201, 202), stored("B101"))
        assertEquals(Resource.Status.ERROR, vm.folderDeleteResult.next { vm.deleteBatchFolder(99) }.status)
    }

    @Test
    fun searchDebounceDeliversOnlyTheLastQuery() {
        val done = mutableListOf<Boolean>()
        vm.searchDone.observeForever { done.add(it) }
        Thread.sleep(500) // the debounce subscribes on an io thread
        // Both queries fall in one debounce window, so searchDone fires once and only the last
        // query is kept. settle lets any late emission arrive before the check.
        vm.publisher.onNext("fri")
        vm.publisher.onNext("newton")
        waitUntil { done.isNotEmpty() }
        settle()
        assertEquals(listOf(true), done)
        assertEquals("newton", vm.searchQuery)
    }

    @Test
    fun aBatchCodeEventUpdatesANonCoOwnersBatch() {
        // Only a non-co-owner's batch follows the event; after isCoOwner is set, B303 is ignored.
        app.rxBus().send(BatchCodeEvent("B202"))
        assertEquals("B202", vm.batch!!.batchCode)
        vm.isCoOwner = true
        app.rxBus().send(BatchCodeEvent("B303"))
        assertEquals("B202", vm.batch!!.batchCode)
    }

    @Test
    fun shareTextAndDurationText() {
        // The id placeholder is not filled with the raw id. Durations in ISO-8601 or padded
        // HH:MM:SS form come out as HH:MM:SS, while the unpadded 5:7 gives an empty string.
        assertEquals("Watch Friction: https://valmera.example/v/MjAy", vm.buildShareText("Watch {videoName}: https://valmera.example/v/{videoId}", "Friction", "202"))
        assertEquals("01:02:03", vm.formatDuration("PT1H2M3S"))
        assertEquals("00:05:07", vm.formatDuration("00:05:07"))
        assertEquals("", vm.formatDuration("5:7"))
    }

    @Test
    fun a401RetriesTheCallByItsTag() {
        component.dataManager().refreshToken = "refresh-asha"
        component.dataManager().accessToken = "expired"
        val values = mutableListOf<Resource.Status>()
        vm.resourcesResult.observeForever { values.add(it.status) }
        // With an expired access token the first attempt emits ERROR, and a SUCCESS follows from
        // the retried call.
        vm.fetchBatchResources()
        waitUntil { values.lastOrNull() == Resource.Status.SUCCESS }
        assertTrue(Resource.Status.ERROR in values)
    }
}
