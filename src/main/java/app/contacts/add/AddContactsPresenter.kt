/*
 * Sends phone contacts picked on the device to the server as students, faculty, caretakers or a
 * parent, then reports the outcome through a LiveData and messages on baseView. Each add method
 * posts a loading state, builds a JSON body with one of the build functions below, and runs the
 * request on the io scheduler with results observed on the ui scheduler. Every success path ends
 * by posting a success with null data; every failure path posts an error and packs the call's
 * arguments into a Bundle tagged with a companion constant, so onRetry can re-invoke the same
 * method. setBatchId and setCountryCode set shared state that later requests read.
 */
package app.contacts.add

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.DataManager
import app.ui.base.AuthNavigator
import app.ui.base.BaseViewModel
import app.ui.base.Resource
import app.utils.DateUtils
import app.utils.rx.SchedulerProvider
import app.utils.logEvent
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.shield.kyvjj.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * ViewModel that also acts as the AuthNavigator for the injected baseView, so error handling and
 * retry go through this class.
 */
class AddContactsPresenter @Inject constructor(
    private val dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider,
    private val baseView: BaseViewModel
) : ViewModel(), AuthNavigator {

    /**
     * Carries loading, success and error states for whichever add request ran last; success is
     * always posted with null data, so observers learn only that the call finished.
     */
    private val resultLiveData = MutableLiveData<Resource<ArrayList<StudentBaseModel>>>()
    /**
     * Read by addFacultyBatchContacts and addStudentContacts; it stays null unless setBatchId is
     * called before them, and null is passed on to the DataManager as is.
     */
    private var batchId: String? = null
    /**
     * Replaced from the response of addFacultyBatchContacts when that response carries an error
     * object, and read back through getCoowners.
     */
    private var coowners: ArrayList<NameId> = ArrayList()
    /**
     * Read when each request body is built, so it must be set before the add call whose body
     * should carry it.
     */
    private var countryCode: String? = null

    init {
        // Registers this presenter as baseView's navigator at construction time, before any
        // request can run.
        baseView.setNavigator(this)
    }

    fun trackEvent(eventName: String) {
        eventName.logEvent()
    }

    fun setCoowners(coowners: ArrayList<NameId>) {
        this.coowners = coowners
    }

    fun setCountryCode(countryCode: String?) {
        this.countryCode = countryCode
    }

    /**
     * Builds the body with buildContactsWithCountryCode, so names and numbers are cleaned and the
     * country code is sent as a separate field for each contact.
     */
    fun addEnquiryCaretakers(contacts: ArrayList<ContactModel>) {
        resultLiveData.postValue(Resource.loading())

        compositeDisposable.add(dataManager.addEnquiryCaretakers(
            dataManager.accessToken,
            buildContactsWithCountryCode(contacts, countryCode)
        )
            .subscribeOn(schedulerProvider.io())
            ?.observeOn(schedulerProvider.ui())
            ?.subscribe({

                // A response with no error object means every contact was accepted; otherwise only
                // the duplicates and invalid contacts are counted.
                if(it.addFacultyError == null) {
                    baseView.showErrorMessage(null, R.string.caretaker_added_successfully)
                }
                else {
                    // Duplicates and invalid contacts are merged into one list only to count them,
                    // e.g. 2 duplicates plus 1 invalid gives a count of 3 for the message.
                    val rejectedList : ArrayList<Any> = ArrayList()

                    if(it.addFacultyError?.duplicateFaculty != null && it.addFacultyError?.duplicateFaculty?.size!! > 0) {
                        rejectedList.addAll(it.addFacultyError?.duplicateFaculty!!)
                    }
                    if(it.addFacultyError?.invalidContacts != null && it.addFacultyError?.invalidContacts?.size!! > 0) {
                        rejectedList.addAll(it.addFacultyError?.invalidContacts!!)
                    }

                    // When the error object is present but both lists are empty or null, no
                    // message is shown, yet success is still posted below.
                    if(rejectedList.size > 0) baseView.showErrorMessage(rejectedList.size.toString(), R.string.caretaker_could_not_added)
                }
                resultLiveData.postValue(Resource.success(null))
                trackEvent("Student Add to Batch")
                trackEvent("Add Caretaker from Contacts Enquiry")
            }, {
                // The Bundle keeps the original contact list under "param_contact" so onRetry can
                // send the same request again.
                resultLiveData.postValue(Resource.error(Exception("Error Occurred")))
                val bundle = Bundle()
                bundle.putParcelableArrayList("param_contact", contacts)
                // Errors other than RetrofitException reach handleError as null, and the tag
                // selects the retry branch in onRetry.
                handleError(if (it is RetrofitException) it else null, bundle, ADD_ENQUIRY_CARETAKER_FROM_CONTACTS_API)
            })
        )
    }

    /**
     * Same flow as addEnquiryCaretakers with the same body builder, but it calls the caretakers
     * endpoint and logs a different event after the success handling.
     */
    fun addCaretakers(contacts: ArrayList<ContactModel>) {
        resultLiveData.postValue(Resource.loading())

        compositeDisposable.add(dataManager.addCaretakers(
            dataManager.accessToken,buildContactsWithCountryCode(contacts, countryCode)
        )
            .subscribeOn(schedulerProvider.io())
            ?.observeOn(schedulerProvider.ui())
            ?.subscribe({

                if(it.addFacultyError == null) {
                    baseView.showErrorMessage(null, R.string.caretaker_added_successfully)
                }
                else {
                    val rejectedList : ArrayList<Any> = ArrayList()

                    if(it.addFacultyError?.duplicateFaculty != null && it.addFacultyError?.duplicateFaculty?.size!! > 0) {
                        rejectedList.addAll(it.addFacultyError?.duplicateFaculty!!)
                    }
                    if(it.addFacultyError?.invalidContacts != null && it.addFacultyError?.invalidContacts?.size!! > 0) {
                        rejectedList.addAll(it.addFacultyError?.invalidContacts!!)
                    }

                    if(rejectedList.size > 0) baseView.showErrorMessage(rejectedList.size.toString(), R.string.caretaker_could_not_added)
                }

                trackEvent("Student Add to Batch")
                trackEvent("Add Caretaker from Contacts Payments")
                resultLiveData.postValue(Resource.success(null))
            }, {
                resultLiveData.postValue(Resource.error(Error("Error Occurred")))
                val bundle = Bundle()
                bundle.putParcelableArrayList("param_contact", contacts)
                handleError(if (it is RetrofitException) it else null, bundle, ADD_CARETAKER_FROM_CONTACTS_API)
            }))
    }

    /**
     * Uses batchId and buildTutorContactsJson, so only contacts whose numbers pass the length
     * checks in that builder are sent.
     */
    fun addFacultyBatchContacts(contacts: ArrayList<ContactModel>) {
        resultLiveData.postValue(Resource.loading())

        compositeDisposable.add(dataManager.addFacultyBatchContacts(
            dataManager.accessToken, batchId, buildTutorContactsJson(contacts, countryCode)
        )
            .subscribeOn(schedulerProvider.io())
            ?.observeOn(schedulerProvider.ui())
            ?.subscribe({

                if(it.addFacultyError == null) {
                    baseView.showErrorMessage(null, R.string.faculty_added_successfuly)
                }
                else {
                    // When the response has an error object, coowners is replaced by the server's
                    // coownersDataAddedNow list, or by an empty list when that is null.
                    setCoowners(it.addFacultyError?.coownersDataAddedNow ?: ArrayList())
                    val rejectedList : ArrayList<Any> = ArrayList()

                    if(it.addFacultyError?.duplicateFaculty != null && it.addFacultyError?.duplicateFaculty?.size!! > 0) {
                        rejectedList.addAll(it.addFacultyError?.duplicateFaculty!!)
                    }
                    if(it.addFacultyError?.invalidContacts != null && it.addFacultyError?.invalidContacts?.size!! > 0) {
                        rejectedList.addAll(it.addFacultyError?.invalidContacts!!)
                    }

                    if(rejectedList.size > 0) baseView.showErrorMessage(rejectedList.size.toString(), R.string.x_faculty_couldnt_added)
                }

                resultLiveData.postValue(Resource.success(null))
                trackEvent("Student Add to Batch")
            }, {
                resultLiveData.postValue(Resource.error(Exception("Error Occurred")))
                val bundle = Bundle()
                bundle.putParcelableArrayList("param_contact", contacts)
                handleError(if (it is RetrofitException) it else null, bundle, ADD_FACULTY_BATCH_CONTACTS_API)
            }))
    }

    /**
     * Takes the course id as an argument rather than from shared state; the retry Bundle stores it
     * so the same course is used again.
     */
    fun addFacultyCourseContacts(contacts: ArrayList<ContactModel>, courseId: Int) {
        resultLiveData.postValue(Resource.loading())

        compositeDisposable.add(dataManager.addFacultyCourseContacts(
            dataManager.accessToken, courseId, buildTutorContactsJson(contacts, countryCode)
        )
            ?.subscribeOn(schedulerProvider.io())
            ?.observeOn(schedulerProvider.ui())
            ?.subscribe({
                // This endpoint reports problems through facultyAddedDataModel instead of
                // addFacultyError, and only its invalid contact list is counted.
                if(it.facultyAddedDataModel == null) {
                    baseView.showErrorMessage(null, R.string.faculty_added_successfuly)
                }
                else {
                    val rejectedList : ArrayList<Any> = ArrayList()

                    if(it.facultyAddedDataModel?.invalidContactsList != null && it.facultyAddedDataModel?.invalidContactsList!!.size > 0) {
                        it.facultyAddedDataModel?.let { addedModel -> addedModel.invalidContactsList?.let { invalidList -> rejectedList.addAll(invalidList) } }
                    }

                    if(rejectedList.size > 0) baseView.showErrorMessage(rejectedList.size.toString(), R.string.x_faculty_couldnt_added)
                }
                resultLiveData.postValue(Resource.success(null))
                trackEvent("Faculty Added to Course")
            }, {
                resultLiveData.postValue(Resource.error(Exception("Error Occurred")))
                val bundle = Bundle()
                bundle.putParcelableArrayList("param_contact", contacts)
                bundle.putInt("param_course_id", courseId)
                handleError(if (it is RetrofitException) it else null, bundle, ADD_FACULTY_COURSE_CONTACTS_API)
            }))
    }

    /**
     * Sends a single contact for one student; the success message is shown without looking at the
     * response body.
     */
    fun addParentContact(model: ContactModel?, studentId: Int) {
        resultLiveData.postValue(Resource.loading())

        compositeDisposable.add(dataManager.addParentContactToStudent(
            dataManager.accessToken, buildParentContactJson(model, countryCode), studentId
        )
            .subscribeOn(schedulerProvider.io())
            ?.observeOn(schedulerProvider.ui())
            ?.subscribe({
                baseView.showErrorMessage(null, R.string.parent_added_successfully)
                resultLiveData.postValue(Resource.success(null))
                trackEvent("Parent Add")
            }, {
                resultLiveData.postValue(Resource.error(Exception("Error Occurred")))
                val bundle = Bundle()
                // Stores one Parcelable instead of a list, and onRetry reads it back with
                // getParcelable under the same key.
                bundle.putParcelable("param_contact", model)
                bundle.putInt("param_student_id", studentId)
                handleError(if (it is RetrofitException) it else null, bundle, Add_Parent_Contacts_API)
            }))
    }

    /**
     * Uses batchId and the student builder, whose body key is "studentContacts" instead of
     * "tutorContacts".
     */
    fun addStudentContacts(contacts: ArrayList<ContactModel>) {
        resultLiveData.postValue(Resource.loading())
        compositeDisposable.add(dataManager.addStudentContacts(
            dataManager.accessToken, batchId, buildStudentContactsJson(contacts, countryCode)
        )
            .subscribeOn(schedulerProvider.io())
            ?.observeOn(schedulerProvider.ui())
            ?.subscribe({
                // Same split as the faculty paths, reading duplicateStudents and invalidContacts
                // from addStudentError.
                if(it.addStudentError == null) {
                    baseView.showErrorMessage(null, R.string.students_added_successfully)
                }
                else {
                    val rejectedList : ArrayList<Any> = ArrayList()

                    if(it.addStudentError?.duplicateStudents != null && it.addStudentError?.duplicateStudents!!.size > 0) {
                        rejectedList.addAll(it.addStudentError?.duplicateStudents!!)
                    }
                    if(it.addStudentError?.invalidContacts != null && it.addStudentError?.invalidContacts!!.size > 0) {
                        rejectedList.addAll(it.addStudentError?.invalidContacts!!)
                    }

                    if(rejectedList.size > 0) baseView.showErrorMessage(rejectedList.size.toString(), R.string.contacts_could_not_be_added)
                }

                resultLiveData.postValue(Resource.success(null))
                trackEvent("Student Add to Batch")
            }, {
                resultLiveData.postValue(Resource.error(Exception("Error Occurred")))
                val bundle = Bundle()
                bundle.putParcelableArrayList("param_contact", contacts)
                handleError(if (it is RetrofitException) it else null, bundle, Add_Students_Contacts_API)
            }))
    }

    fun getCoowners(): ArrayList<NameId> {
        return coowners
    }

    fun getBaseView(): BaseViewModel {
        return baseView
    }

    fun setBatchId(batchId: String?) {
        this.batchId = batchId
    }

    fun getResultLiveData(): LiveData<Resource<ArrayList<StudentBaseModel>>> {
        return resultLiveData
    }

    /**
     * Dispatches on the tag set by the failing method and calls that method again with the
     * arguments stored in the Bundle; an unknown tag or a null Bundle does nothing.
     */
    override fun onRetry(bundle: Bundle?, tag: String?) {
        when(tag) {
            Add_Students_Contacts_API -> bundle?.getParcelableArrayList<ContactModel>("param_contact")
                ?.let { addStudentContacts(it) }
            ADD_FACULTY_BATCH_CONTACTS_API -> bundle?.getParcelableArrayList<ContactModel>("param_contact")
                ?.let { addFacultyBatchContacts(it) }
            ADD_FACULTY_COURSE_CONTACTS_API -> {
                val contacts = bundle?.getParcelableArrayList<ContactModel>("param_contact")
                // Bundle.getInt returns 0 when the key is missing, so this is null only when the
                // Bundle itself is null.
                val courseId = bundle?.getInt("param_course_id")
                if(contacts != null && courseId != null) addFacultyCourseContacts(contacts, courseId)
            }
            Add_Parent_Contacts_API -> {
                if (bundle != null) {
                    val contact = bundle.getParcelable<ContactModel>("param_contact")
                    // A missing student id reads as 0 from the Bundle, and a missing contact reads
                    // as null, which addParentContact and buildParentContactJson accept.
                    val studentId = bundle.getInt("param_student_id")
                    addParentContact(contact, studentId)
                }
            }
            ADD_ENQUIRY_CARETAKER_FROM_CONTACTS_API -> bundle?.getParcelableArrayList<ContactModel>("param_contact")
                ?.let { addEnquiryCaretakers(it) }
            ADD_CARETAKER_FROM_CONTACTS_API -> bundle?.getParcelableArrayList<ContactModel>("param_contact")
                ?.let { addCaretakers(it) }
        }
    }

    /**
     * All error display and retry decisions are delegated to baseView, which receives the Bundle
     * and tag built by the failing method.
     */
    override fun handleError(exception: RetrofitException?, data: Bundle?, tag: String?) {
        baseView.handleError(exception, data, tag)
    }

    /**
     * Builds a "tutorContacts" array in which each entry holds a cleaned name and a nested
     * "contact" object with "countryCode" and "mobile"; unlike the other builders it keeps every
     * contact, whatever the length of its number.
     */
    fun buildContactsWithCountryCode(contacts: ArrayList<ContactModel>, countryCode: String?): JsonObject {
        val rootJson = JsonObject()
        val jsonArray = JsonArray()

        contacts.forEach {
            val studentsJson = JsonObject()
            // Keeps only ASCII letters, digits and spaces, then trims, so "Anne-Marie O'Neil "
            // becomes "AnneMarie ONeil".
            val name = it.name.replace("[^a-zA-Z0-9 ]".toRegex(), "").trim { c -> c <= ' ' }
            studentsJson.addProperty("name", name)

            val contactJson = JsonObject()
            contactJson.addProperty("countryCode", countryCode)
            // Digits only, e.g. "+91 98765-43210" becomes "919876543210" and "09876543210" stays
            // as it is.
            val number = it.mobile.replace("[^0-9]".toRegex(), "").trim { c -> c <= ' ' }.replace("+91", "")
            // Numbers longer than 10 digits lose a leading "91" and then a leading "0"
            contactJson.addProperty("mobile", if(number.length > 10) {
                // Tracing the two examples: "919876543210" (12 digits) loses "91" to give
                // "9876543210", and "09876543210" (11 digits) keeps its start past the first
                // removePrefix, then loses "0" to give "9876543210".
                number.removePrefix("91").removePrefix("0")
            } else {
                number
            })

            // The nested object goes under "contact"; the tutor and student builders put "mobile"
            // directly on the entry.
            studentsJson.add("contact", contactJson)
            jsonArray.add(studentsJson)
        }

        rootJson.add("tutorContacts", jsonArray)
        return rootJson
    }

    /**
     * Builds a "tutorContacts" array of name and mobile entries, silently leaving out any contact
     * whose number fails the checks below, so the array can be shorter than the input or empty.
     */
    fun buildTutorContactsJson(contacts: ArrayList<ContactModel>, countryCode: String?) : JsonObject {
        val rootJson = JsonObject()
        val jsonArray = JsonArray()

        contacts.forEach {
            val studentsJson = JsonObject()
            val name = it.name.replace("[^a-zA-Z0-9 ]".toRegex(), "").trim { c -> c <= ' ' }

            studentsJson.addProperty("name", name)
            val number = it.mobile.replace("[^0-9]".toRegex(), "").trim { c -> c <= ' ' }

            // Numbers with fewer than 10 digits are dropped at this point, e.g. a 7-digit number
            // is never formatted or sent.
            if(number.length >= 10) {
                // A 10-digit number gets "91" in front before formatting, e.g. "9876543210" is
                // passed as "919876543210"; longer numbers are passed unchanged.
                val formattedMobile = DateUtils.formatMobileNumber((if(number.length == 10) "91$number" else number), countryCode)
                // Only a formatted result exactly 12 characters long is added, and the name is
                // added to the array only together with it.
                if(formattedMobile.length == 12) {
                    studentsJson.addProperty("mobile", formattedMobile)
                    jsonArray.add(studentsJson)
                }
            }
        }

        rootJson.add("tutorContacts", jsonArray)
        return rootJson
    }

    /**
     * Same filtering and formatting as buildTutorContactsJson; only the array key
     * "studentContacts" differs.
     */
    fun buildStudentContactsJson(contacts: ArrayList<ContactModel>, countryCode: String?): JsonObject {
        val rootJson = JsonObject()
        val jsonArray = JsonArray()

        contacts.forEach {
            val studentsJson = JsonObject()
            val name = it.name.replace("[^a-zA-Z0-9 ]".toRegex(), "").trim { c -> c <= ' ' }
            studentsJson.addProperty("name", name)
            val number = it.mobile.replace("[^0-9]".toRegex(), "").trim { c -> c <= ' ' }

            if(number.length >= 10) {
                val formattedMobile = DateUtils.formatMobileNumber((if(number.length == 10) "91$number" else number), countryCode)
                if(formattedMobile.length == 12) {
                    studentsJson.addProperty("mobile", formattedMobile)
                    jsonArray.add(studentsJson)
                }
            }
        }

        rootJson.add("studentContacts", jsonArray)
        return rootJson
    }

    /**
     * Builds one flat object for a single parent instead of an array; a null model yields a null
     * name and still enters the mobile branch below.
     */
    fun buildParentContactJson(model: ContactModel?, countryCode: String?): JsonObject {
        val rootJson = JsonObject()

        val name = model?.name?.replace("[^a-zA-Z0-9 ]".toRegex(), "")?.trim { it <= ' ' }
        rootJson.addProperty("name", name)

        val number = model?.mobile?.replace("[^0-9]".toRegex(), "")?.trim { it <= ' ' }

        // A null number also enters this branch, so formatMobileNumber must cope with null;
        // numbers with fewer than 10 digits skip it and the body then has no mobile and no
        // countryCode.
        if(number == null || number.length >= 10) {
            // Formats with an empty country code; the countryCode field is sent separately below.
            var formattedMobile = DateUtils.formatMobileNumber(number, "")
            // The three checks run in order, so a 12-character result such as "919876543210" loses
            // "91" and falls through to the 10-length check, and an 11-character "09876543210"
            // loses "0".
            if(formattedMobile.length == 12) formattedMobile = formattedMobile.removePrefix("91")
            if(formattedMobile.length == 11) formattedMobile = formattedMobile.removePrefix("0")
            // Only a result that ends up exactly 10 characters long is sent as "mobile"; any other
            // length leaves the property out while countryCode is still added.
            if(formattedMobile.length == 10) rootJson.addProperty("mobile", formattedMobile)
            rootJson.addProperty("countryCode", countryCode)
        }

        return rootJson
    }

    /**
     * Tags that link each failed request to its branch in onRetry; each value must stay unique,
     * since onRetry matches on the string alone.
     */
    companion object {
        const val ADD_ENQUIRY_CARETAKER_FROM_CONTACTS_API = "ADD_ENQUIRY_CARETAKER_FROM_CONTACTS_API"
        const val ADD_CARETAKER_FROM_CONTACTS_API = "ADD_CARETAKER_FROM_CONTACTS_API"
        const val ADD_FACULTY_BATCH_CONTACTS_API = "ADD_FACULTY_BATCH_CONTACTS_API"
        const val ADD_FACULTY_COURSE_CONTACTS_API = "ADD_FACULTY_COURSE_CONTACTS_API"
        const val Add_Parent_Contacts_API = "Add_Parent_Contacts_API"
        const val Add_Students_Contacts_API = "Add_Students_Contacts_API"
    }
}
