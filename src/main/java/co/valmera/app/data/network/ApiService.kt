/*
 * Declares the app's Retrofit endpoints, each returning an RxJava Single that sends its request
 * when subscribed and then emits one parsed answer or an error. Most calls take the access token
 * as a nullable Authorization header, passed as given; Retrofit leaves a null header out. The auth
 * calls (refresh, OTP, lookup, login, register, guest verify) and orgSettings take no token at
 * all. Request bodies are Gson JsonObjects built by callers, so their field names are not checked
 * here. The auth calls that answer with a raw JsonObject can be read with
 * UserLoginDetails.parseUserDetailsV2, parseUser and parseCountryList.
 */
package co.valmera.app.data.network

import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ListResponse
import co.valmera.app.data.model.contact.AddCourseFacultyResponse
import co.valmera.app.data.model.contact.AddFacultyResponse
import co.valmera.app.data.model.contact.AddStudentResponse
import co.valmera.app.data.model.freeresources.TagsListModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.studentprofile.Assignment.AssignmentModel
import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel
import co.valmera.app.data.model.studentprofile.course.CourseModel
import co.valmera.app.data.model.studentprofile.performance.PerformanceResponseModel
import co.valmera.app.data.model.videostore.contentupdates.GetCourseUpdatesModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's API; the access token goes in the Authorization header.
 */
interface ApiService {

    @GET("v1/payments/fee-settings")
    fun getFeeSettings(@Header("Authorization") token: String?, @Query("instalmentId") instalmentId: Int?): Single<FeeSettingsModel>

    /**
     * Takes no organization id, so which organization is returned rests on the request's headers,
     * such as the token.
     */
    @GET("v1/organization")
    fun fetchOrganizationDetails(@Header("Authorization") token: String?): Single<OrgDetailsResponse>

    /**
     * Unlike most calls here it takes no Authorization header, so the body alone must carry what
     * the server needs to issue new tokens.
     */
    @POST("v1/auth/refresh-token")
    fun refreshAccessToken(@Body body: JsonObject): Single<AuthTokenModel>

    /**
     * Sends a device token for the signed-in user; the answer is only the base response.
     */
    @POST("v1/users/device-token")
    fun registerDeviceToken(@Header("Authorization") token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Both package lists default to empty when missing from the answer, so callers can iterate
     * them without a null check.
     */
    @GET("v1/organization/blocked-packages")
    fun getBlockedPackages(@Header("Authorization") token: String?): Single<BlockedPackagesResponseModel>

    /**
     * Any of leadId, instalmentId and message may come back null, so each must be checked before
     * use.
     */
    @POST("v1/payments/ezcredit/leads")
    fun createEzCreditLead(@Header("Authorization") token: String?, @Body body: JsonObject): Single<CreateLeadResponse>

    /**
     * Asks for an OTP with no Authorization header; resendOtpRequest below answers with the same
     * GenerateOtp shape.
     */
    @POST("v1/auth/otp")
    fun generateOtpRequest(@Body body: JsonObject): Single<GenerateOtp>

    /**
     * Like generateOtpRequest, it takes only a body and no token.
     */
    @POST("v1/auth/otp/resend")
    fun resendOtpRequest(@Body body: JsonObject): Single<GenerateOtp>

    /** Verifies the OTP and finds the contact's user (404 when there is none), with the login details once signed up. */
    @POST("v1/auth/lookup")
    fun lookupUser(@Body body: JsonObject): Single<JsonObject>

    /**
     * Answers with a raw JsonObject; parseUserDetailsV2 maps it to the tutor, student or parent
     * login class by user.type, or returns null when the user or the token is missing.
     */
    @POST("v1/auth/login")
    fun loginWithOtp(@Body body: JsonObject): Single<JsonObject>

    /**
     * Also answers with a raw JsonObject, so the same user and token checks apply if it is read
     * through parseUserDetailsV2.
     */
    @POST("v1/auth/register")
    fun registerUser(@Body body: JsonObject): Single<JsonObject>

    /**
     * Checks a guest's OTP with no token; the raw JsonObject answer is left to the caller to read.
     */
    @POST("v1/auth/guest/verify")
    fun verifyGuestOtp(@Body body: JsonObject): Single<JsonObject>

    /**
     * Takes no token, and all four query values are non-null, so every one of them is always sent;
     * isEmailRequired() on the answer is null when data or the flag is absent.
     */
    @GET("v1/organization/settings")
    fun orgSettings(
        @Query("countryCode") countryCode: String,
        @Query("timeZone") timeZone: String,
        @Query("orgId") orgId: Int,
        @Query("orgCode") orgCode: String
    ): Single<OrgSettingsResponse>

    /**
     * Posts caretakers to the enquiry path; it shares the AddFacultyResponse answer type with
     * addCaretakers and addFacultyBatchContacts.
     */
    @POST("v1/caretakers/enquiry")
    fun addEnquiryCaretakers(@Header("Authorization") token: String?, @Body body: JsonObject): Single<AddFacultyResponse>

    /**
     * Same answer type as the enquiry call, posted under the payments path instead.
     */
    @POST("v1/caretakers/payments")
    fun addCaretakers(@Header("Authorization") token: String?, @Body body: JsonObject): Single<AddFacultyResponse>

    @POST("v1/batches/{batchId}/faculty")
    fun addFacultyBatchContacts(@Header("Authorization") token: String?, @Path("batchId") batchId: String?, @Body body: JsonObject): Single<AddFacultyResponse>

    /**
     * Unlike the batch variant, the course id is a non-null Int and the answer is
     * AddCourseFacultyResponse.
     */
    @POST("v1/courses/{courseId}/faculty")
    fun addFacultyCourseContacts(@Header("Authorization") token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Single<AddCourseFacultyResponse>

    /**
     * Here the body comes before the studentId path value in the parameter list, unlike the other
     * add calls.
     */
    @POST("v1/students/{studentId}/parents")
    fun addParentContactToStudent(@Header("Authorization") token: String?, @Body body: JsonObject, @Path("studentId") studentId: Int): Single<BaseResponseModel>

    /**
     * A null batchId fails here just as in addFacultyBatchContacts; the answer is
     * AddStudentResponse.
     */
    @POST("v1/batches/{batchId}/students")
    fun addStudentContacts(@Header("Authorization") token: String?, @Path("batchId") batchId: String?, @Body body: JsonObject): Single<AddStudentResponse>

    /** The query (tags, limit, offset, sortBy, search) picks a page of the folder. */
    @POST("v1/resources/free/folders/{folderId}/list")
    fun getFreeResources(@Header("Authorization") token: String?, @Path("folderId") parentFolderId: Int, @Body query: JsonObject): Single<FreeResourceV2ApiModel>

    /**
     * Takes the same query body and answers with the same page shape as getFreeResources, scoped
     * to the batch named by its code.
     */
    @POST("v1/batches/{batchCode}/resources/folders/{folderId}/list")
    fun getBatchResources(@Header("Authorization") token: String?, @Path("batchCode") batchCode: String?, @Path("folderId") parentFolderId: Int, @Body query: JsonObject): Single<FreeResourceV2ApiModel>

    /** A student's view of the batch's resources: without the hidden ones. */
    @POST("v1/student/batches/{batchCode}/resources/folders/{folderId}/list")
    fun getStudentBatchResources(@Header("Authorization") token: String?, @Path("batchCode") batchCode: String?, @Path("folderId") parentFolderId: Int, @Body query: JsonObject): Single<FreeResourceV2ApiModel>

    /** The tags of the batch's resources (of the free resources without a batch); tagged YES gives only tags in use. */
    @GET("v1/tags")
    fun getTags(@Header("Authorization") token: String?, @Query("tagged") tagged: Int, @Query("batchCode") batchCode: String?, @Query("search") search: String?): Single<TagsListModel>

    /**
     * Changes one resource's status within a batch; the body is built by the caller.
     */
    @PUT("v1/batches/{batchCode}/resources/{id}/status")
    fun updateResourceStatus(@Header("Authorization") token: String?, @Path("batchCode") batchCode: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Takes no batchCode, so the resource id alone picks the item; the answer is only the base
     * response, so a caller that needs the new name must keep it itself.
     */
    @PUT("v1/batches/resources/{id}/name")
    fun renameBatchResource(@Header("Authorization") token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Free resources are renamed through a title path rather than a name path; otherwise the call
     * has the same shape as renameBatchResource.
     */
    @PUT("v1/resources/free/{id}/title")
    fun renameFreeResource(@Header("Authorization") token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Has no id in the path, so the videos to delete must be named in the body, unlike
     * deleteBatchVideos, which takes one id in its path.
     */
    @POST("v1/resources/free/videos/delete")
    fun deleteCoownerVideos(@Header("Authorization") token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Deletes one video per call; the id is in the path and there is no body.
     */
    @DELETE("v1/batches/{batchCode}/resources/videos/{id}")
    fun deleteBatchVideos(@Header("Authorization") token: String?, @Path("batchCode") batchCode: String?, @Path("id") id: Int): Single<BaseResponseModel>

    @POST("v1/resources/free/folders/delete")
    fun deleteFreeFolder(@Header("Authorization") token: String?, @Body body: JsonObject?): Single<BaseResponseModel>

    /**
     * Takes no batchCode, so the body alone must say which folders to delete; compare
     * deleteBatchFolder below.
     */
    @POST("v1/batches/resources/folders/delete")
    fun deleteBatchFolderV2(@Header("Authorization") token: String?, @Body body: JsonObject?): Single<BaseResponseModel>

    /**
     * The batch-scoped variant: the batch code is in the path and the folders go in the body.
     */
    @POST("v1/batches/{batchCode}/resources/folders/delete")
    fun deleteBatchFolder(@Header("Authorization") token: String?, @Path("batchCode") batchCode: String?, @Body body: JsonObject?): Single<BaseResponseModel>

    /**
     * data may be null; when present, it gives the updated items, the YesNo isAccepted flag and
     * the counts of videos, files and tests.
     */
    @GET("v1/courses/{courseId}/updates")
    fun getCourseUpdates(@Header("Authorization") token: String?, @Path("courseId") courseId: Int): Single<GetCourseUpdatesModel>

    /**
     * Has no body; the path and the token are all the server receives.
     */
    @POST("v1/courses/{courseId}/updates/accept")
    fun acceptCourseUpdates(@Header("Authorization") token: String?, @Path("courseId") courseId: Int): Single<BaseResponseModel>

    /**
     * userId is nullable, yet Retrofit rejects a null path value, while a null tabCategory or
     * subTabId is simply left out of the query.
     */
    @GET("v1/students/{userId}/performance")
    fun getPerformance(@Header("Authorization") token: String?, @Path("userId") userId: Int?, @Query("tabCategory") tabCategory: Int?, @Query("subTabId") subTabId: Int?): Single<PerformanceResponseModel>

    /** The filters: tabCategory, subTabId, batchIdColl, courses, testType and dateRange {start, end}. */
    @POST("v1/students/{userId}/performance/filter")
    fun getFilteredPerformance(@Header("Authorization") token: String?, @Path("userId") userId: Int, @Body filters: JsonObject): Single<PerformanceResponseModel>

    /** The user's batches (category 2: with tests). */
    @GET("v1/users/{userId}/batches")
    fun getUserBatches(@Header("Authorization") token: String?, @Path("userId") userId: Int, @Query("category") category: Int): Single<ListResponse<BatchProgressModel>>

    /** The user's courses (category 3: with tests). */
    @GET("v1/users/{userId}/courses")
    fun getUserCourses(@Header("Authorization") token: String?, @Path("userId") userId: Int, @Query("category") category: Int): Single<ListResponse<CourseModel>>

    /**
     * A null tabCategory is left out of the query; use getFilteredAssignments for results narrowed
     * by filters.
     */
    @GET("v1/students/{userId}/assignments")
    fun getAssignments(@Header("Authorization") token: String?, @Path("userId") userId: Int, @Query("tabCategory") tabCategory: Int?): Single<ListResponse<AssignmentModel>>

    /** The filters: tabCategory, batchIdColl, courses, testType and dateRange {start, end}. */
    @POST("v1/students/{userId}/assignments/filter")
    fun getFilteredAssignments(@Header("Authorization") token: String?, @Path("userId") userId: Int, @Body filters: JsonObject): Single<ListResponse<AssignmentModel>>

    /** enabledFlag (YesNo) says whether the other faculty's live classes are included. */
    @GET("v1/courses/{courseId}/overview")
    fun getCourseOverview(@Header("Authorization") token: String?, @Path("courseId") courseId: Int, @Query("enabledFlag") enabledFlag: Int?): Single<GetOverviewModel>

    /**
     * Each item carries an id (0 when absent) and a live card that may be null.
     */
    @GET("v1/courses/{courseId}/live/upcoming")
    fun getUpcomingLive(@Header("Authorization") token: String?, @Path("courseId") courseId: Int): Single<ListResponse<UpcomingLiveModel>>

    /** {status}: 1 likes the course, 0 takes the like back. */
    @POST("v1/courses/{courseId}/like")
    fun likeCourse(@Header("Authorization") token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Has no body; the path and the token alone say which course is added for which user.
     */
    @POST("v1/courses/{courseId}/my-courses")
    fun addToMyCourses(@Header("Authorization") token: String?, @Path("courseId") courseId: Int): Single<BaseResponseModel>

    /**
     * The settings to change go in the caller-built body; the answer is only the base response.
     */
    @PUT("v1/courses/{courseId}/settings")
    fun updateCourseSettings(@Header("Authorization") token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** A footer card's action {id, value}, answered with the courses it lists. */
    @POST("v1/courses/footer-actions")
    fun footerAction(@Header("Authorization") token: String?, @Body body: JsonObject): Single<CourseListModel>

    /** A page of the course's coupons; a code asks for that coupon only. */
    @GET("v1/courses/{courseId}/coupons")
    fun getCoupons(@Header("Authorization") token: String?, @Path("courseId") courseId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("code") code: String?): Single<CourseCouponsModel>

    /**
     * Answers only with the base response; getPriceDetails then gives the prices with any applied
     * coupon.
     */
    @POST("v1/courses/{courseId}/coupons/apply")
    fun applyCoupon(@Header("Authorization") token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** {code, redeemId} of the applied coupon to take off. */
    @POST("v1/coupons/remove")
    fun removeCoupon(@Header("Authorization") token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** The course's prices for this user, with any applied coupon. */
    @GET("v1/courses/{courseId}/price-details")
    fun getPriceDetails(@Header("Authorization") token: String?, @Path("courseId") courseId: Int): Single<CouponsModel>

    /** Publishes the course (its owner only). */
    @POST("v1/courses/{courseId}/publish")
    fun publishCourse(@Header("Authorization") token: String?, @Path("courseId") courseId: Int): Single<BaseResponseModel>

    /** Buys the course: {paymentId, addressId (with physical delivery)}. */
    @POST("v1/courses/{courseId}/purchase")
    fun purchaseCourse(@Header("Authorization") token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Single<BaseResponseModel>
}
