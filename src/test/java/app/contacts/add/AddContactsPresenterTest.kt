/*
 * Runs AddContactsPresenter against the backend seed. It records every UI action and every result
 * status the presenter posts, then checks the message shown and the names the seed holds
 * afterwards. Most tests go through add(): it signs in user 1, starts the call, waits for SUCCESS
 * and expects exactly one message.
 */
package app.contacts.add

import app.ui.base.BaseViewModel.Companion.UiAction
import app.ui.base.Resource
import backend.Backend
import co.shield.kyvjj.R
import co.valmera.app.data.model.contact.ContactModel
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class AddContactsPresenterTest : AppTest() {
    /**
     * Lazy, so the presenter is first built from the component when observe() touches it.
     */
    private val presenter by lazy { component.addContactsPresenter() }
    /**
     * Both lists keep every posting in order. Tests compare whole lists, so they must be cleared
     * between two calls in one test.
     */
    private val actions = mutableListOf<UiAction>()
    private val states = mutableListOf<Resource.Status>()
    private val newContact = ContactModel("Nila S.", "+91 98765-43210")

    @Before
    fun observe() {
        // observeForever needs no lifecycle owner, so every posting reaches the lists for the
        // whole test.
        presenter.getBaseView().getActionLiveDataView().observeForever { actions.add(it) }
        presenter.getResultLiveData().observeForever { states.add(it.status) }
        // Every add call uses this country code and batch. The seed lookups below search the same
        // batch.
        presenter.setCountryCode("+91")
        presenter.setBatchId("B101")
    }

    /** Runs the add call until it has answered, and gives the message it showed. */
    private fun add(call: () -> Unit): UiAction.ShowMessage {
        signIn(1)
        call()
        waitUntil { states.lastOrNull() == Resource.Status.SUCCESS }
        // Exactly one LOADING, then one SUCCESS: no failure and no retry.
        assertEquals(listOf(Resource.Status.LOADING, Resource.Status.SUCCESS), states)
        // single() fails the test if the call showed no message or more than one.
        return actions.filterIsInstance<UiAction.ShowMessage>().single()
    }

    /**
     * Takes the first object of the seed array that matches, and returns the name of each entry in
     * its named list. first() throws NoSuchElementException when nothing matches.
     */
    private fun namesIn(collection: String, match: (JsonObject) -> Boolean, list: String) =
        Backend.seed.getAsJsonArray(collection).map { it.asJsonObject }.first(match).getAsJsonArray(list).map { it.asJsonObject.get("name").asString }

    @Test
    fun caretakersAreAddedForEnquiriesAndPayments() {
        assertEquals(R.string.caretaker_added_successfully, add { presenter.addEnquiryCaretakers(arrayListOf(newContact)) }.errorCode)
        // Cleared so that the second call's own statuses and message are checked.
        actions.clear(); states.clear()
        assertEquals(R.string.caretaker_added_successfully, add { presenter.addCaretakers(arrayListOf(newContact)) }.errorCode)
    }

    @Test
    fun facultyIsAddedToABatchAndReportsTheCoownersAddedNow() {
        // Two contacts go in, and the message reports 1 not added. Only the new one becomes a
        // coowner and is appended after the existing faculty. Its name comes back without the
        // trailing period.
        val message = add { presenter.addFacultyBatchContacts(arrayListOf(newContact, ContactModel("Asha", "9800000001"))) }
        assertEquals(R.string.x_faculty_couldnt_added, message.errorCode)
        assertEquals("1", message.message)
        assertEquals(listOf("Nila S"), presenter.getCoowners().map { it.name })
        assertEquals(listOf("Asha Rao", "Nila S"), namesIn("batches", { it.get("batchCode").asString == "B101" }, "faculty"))
    }

    @Test
    fun facultyIsAddedToACourse() {
        // 11 is a course id of the seed.
        assertEquals(R.string.faculty_added_successfuly, add { presenter.addFacultyCourseContacts(arrayListOf(newContact), 11) }.errorCode)
        assertEquals(listOf("Asha Rao", "Nila S"), namesIn("courses", { it.get("id").asInt == 11 }, "faculty"))
    }

    @Test
    fun aParentIsAddedToAStudent() {
        // 202 is a student id of the seed.
        assertEquals(R.string.parent_added_successfully, add { presenter.addParentContact(newContact, 202) }.errorCode)
        assertEquals(listOf("Nila S"), namesIn("students", { it.get("studentId").asInt == 202 }, "parents"))
    }

    @Test
    fun studentsAreAddedToABatchAndDuplicatesAndInvalidNumbersAreCounted() {
        // Of three contacts, 2 are reported not added: one already in the batch and one with an
        // invalid number. Only the new one is appended.
        val message = add { presenter.addStudentContacts(arrayListOf(newContact, ContactModel("Ravi", "9800000002"), ContactModel("Bad", "1234567890"))) }
        assertEquals(R.string.contacts_could_not_be_added, message.errorCode)
        assertEquals("2", message.message)
        assertEquals(listOf("Ravi Kumar", "Nila S"), namesIn("batches", { it.get("batchCode").asString == "B101" }, "students"))
    }

    @Test
    fun aFailurePostsAnErrorAndA401RetriesByTagWithTheSameContacts() {
        // With an expired access token and a refresh token set, the first attempt fails. It is
        // retried and then succeeds, so the statuses go LOADING, ERROR, LOADING, SUCCESS and the
        // contact is added once.
        component.dataManager().refreshToken = "refresh-asha"
        component.dataManager().accessToken = "expired"
        presenter.addStudentContacts(arrayListOf(newContact))
        waitUntil { states.lastOrNull() == Resource.Status.SUCCESS }
        assertEquals(listOf(Resource.Status.LOADING, Resource.Status.ERROR, Resource.Status.LOADING, Resource.Status.SUCCESS), states)
        assertEquals(listOf("Ravi Kumar", "Nila S"), namesIn("batches", { it.get("batchCode").asString == "B101" }, "students"))
    }

    @Test
    fun theBuildersApplyTheNumberRules() {
        // Tutor numbers lose their spaces and get the code without its plus: 98765 43210 becomes
        // 919876543210. Punctuation leaves the name, so a hyphen is dropped. A 5-digit number and
        // an over-long one are both dropped.
        val tutors = presenter.buildTutorContactsJson(arrayListOf(ContactModel("Ann-Marie", "98765 43210"), ContactModel("Short", "12345"), ContactModel("Long", "+1 212 555 0100 99")), "+91")
            .getAsJsonArray("tutorContacts").map { it.asJsonObject }
        assertEquals(listOf("AnnMarie" to "919876543210"), tutors.map { it.get("name").asString to it.get("mobile").asString })
        // A parent's +91 prefix and spaces are stripped to 10 digits. A 5-digit number leaves out
        // the mobile field.
        assertEquals("9876543210", presenter.buildParentContactJson(ContactModel("P", "+91 98765 43210"), "+91").get("mobile").asString)
        assertFalse(presenter.buildParentContactJson(ContactModel("P", "98765"), "+91").has("mobile"))
        // A caretaker number's leading 0 is removed.
        val caretaker = presenter.buildContactsWithCountryCode(arrayListOf(ContactModel("C", "09876543210")), "+91").getAsJsonArray("tutorContacts")[0].asJsonObject
        assertEquals("9876543210", caretaker.getAsJsonObject("contact").get("mobile").asString)
    }
}
