package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.contentupdates.GetCourseUpdatesModel
import co.valmera.app.data.model.videostore.course.CourseFooterModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel

/** A store course's overview. Flags are YesNo values unless said otherwise. */
class GetOverviewModel(val data: OverViewModel? = null) {

    class OverViewModel(val overViewCourseModel: OverViewCourseModel? = null)

    class OverViewCourseModel(
        val metadata: MetaData? = null,
        val details: Details? = null,
        /** The states a buyer may purchase in. */
        val states: ArrayList<States>? = null,
        val physicalShipment: PhysicalShipment? = null,
        val socialLinks: SocialLinks? = null,
        val createdBy: CreatedBy? = null,
        /** What the user paid, once the course is bought. */
        val paymentSummary: PaymentSummary? = null,
        val installments: Installments? = null,
        val coownerList: ArrayList<FacultiesInfoModel>? = null,
        val coownerMeta: CoownerMeta? = null,
        val goLiveCard: BatchDetailsModel.LiveCard? = null,
        val liveCard: BatchDetailsModel.LiveCard? = null,
        val zoomLiveCard: BatchDetailsModel.LiveCard? = null,
        val upcomingLiveClasses: UpcomingLiveClasses? = null,
        val likes: Likes? = null,
        val label: Label? = null,
        val samplingLabel: Label? = null,
        val importInfo: ImportInfo? = null,
        val categories: ArrayList<Category>? = null,
        val cardData: ArrayList<CourseFooterModel>? = null,
        /** The student's saved delivery address. */
        val userShipmentAddress: UserShipmentAddress? = null,
        /** How many videos, files and tests the course holds. */
        val resources: GetCourseUpdatesModel.Resources? = null,
        val videoRestrictionModel: VideoRestrictionModel? = null,
        val samplingData: SamplingData? = null,
        val videoDisclaimerModel: VideoDisclaimerModel? = null,
        val priceDetails: PriceDetails? = null,
        /** The prices a guest sees, in the shape of the coupons answer. */
        val priceDetailsForGuest: CourseCouponsModel.Data? = null,
        val alert: String? = null,
        /** The tutor a student may chat with about the course. */
        val chatUser: UserBaseModel? = null,
        /** The content anyone may open before buying. */
        val freeContent: ArrayList<ContentBaseModel>? = null,
        /** The card that offers the course when a trial ends. */
        val endSessionCard: EndSessionCard? = null
    )

    /**
     * The course's ids and flags for this user. isLiked (-1: no like button, 1: liked) is read as a
     * field and through isLiked()/setLiked(), so it is a plain JVM field beside those methods.
     */
    class MetaData(
        val id: Int = 0,
        val canPublishCourse: Int = 0,
        val toShowShareObjects: Int = 0,
        val recommendTitle: String? = null,
        val recommendMessage: String? = null,
        val isPhysicalDeliveryEnabled: Int = 0,
        val showSignUp: Int? = null,
        val canEditPermissions: Int? = null,
        val isFeatured: Int = 0,
        val hasCoupon: Int = 0,
        val hasViewed: Int = 0,
        val price: Double? = null,
        val isPurchased: Int? = null,
        val isPriceEditable: Int? = null,
        val isResellerUpdated: Int = 0,
        val isPublished: Int = 0,
        val isRecommendedCourseAvailable: Int? = null,
        val isOwn: Int = 0,
        val isReselling: Int = 0,
        @JvmField var isLiked: Int = 0
    ) {
        fun isLiked(): Int = isLiked

        fun setLiked(liked: Int) {
            isLiked = liked
        }
    }

    class Details(
        val name: String? = null,
        val shareUrl: String? = null,
        val isAvailableOnWeb: Int = 0,
        val thumbnail: String? = null,
        val shareStatus: String? = null,
        /** A date in the server's format; null when the course does not expire. */
        val courseExpiresAt: String? = null,
        val duration: String? = null,
        val description: String? = null,
        val tncUrl: String? = null
    )

    class States(val name: String = "")

    /**
     * Whether a bought course is shipped to the buyer, with what and in how many days.
     * isPhysicalDeliveryEnabled is read as a field and through isPhysicalDeliveryEnabled().
     */
    class PhysicalShipment(
        @JvmField val isPhysicalDeliveryEnabled: Int? = null,
        val icon: String? = null,
        val text: String? = null,
        val tentativeDeliveryDays: String? = null
    ) {
        fun isPhysicalDeliveryEnabled(): Int? = isPhysicalDeliveryEnabled
    }

    /** Where the course is shared: its pages on social networks (absent when it has none there). */
    class SocialLinks(val whatsapp: String? = null, val facebook: String? = null, val telegram: String? = null)

    /** The course's owner, and the permissions shared with resellers. */
    class CreatedBy(
        val name: String? = null,
        val institute: String? = null,
        val phoneNumber: String? = null,
        val sharedPermissions: ArrayList<String>? = null
    )

    class PaymentSummary(val amount: String? = null, val receiptDate: String? = null, val receiptUrl: String? = null)

    class Installments(
        val purchasedViaInstallment: Int? = null,
        val paidInstallmentSummary: PaidInstallmentSummary? = null,
        /** The next installment to pay: its amount (in paise) and the buy button's text. */
        val installmentPaymentData: InstallmentPaymentData? = null,
        /** The "pay in installments" offer shown to students. */
        val installmentEmblem: InstallmentEmblem? = null,
        /** The installment plan, shown to students and tutors. */
        val installmentData: InstallmentsData? = null,
        /** The state the course was bought in. */
        val stateOfPurchase: States? = null
    )

    /** The installments paid so far: rows of the total, the paid and the next installment, and a button. */
    class PaidInstallmentSummary(val info: ArrayList<InfoRow>? = null, val buttonModel: ButtonModel? = null)

    class InfoRow(val key: String? = null, val value: ColouredText? = null)

    class ColouredText(val text: String? = null, val color: String? = null)

    class ButtonModel(val text: String? = null, val deeplink: DeeplinkModel? = null)

    class InstallmentPaymentData(val purchaseAmount: Long? = null, val purchaseText: String? = null)

    class InstallmentEmblem(
        val icon: String? = null,
        val heading: String? = null,
        val text: String? = null,
        val arrowIcon: String? = null,
        val deeplink: DeeplinkModel? = null
    )

    class InstallmentsData(
        val icon: String? = null,
        val heading: String? = null,
        val text: String? = null,
        val arrowIcon: String? = null,
        val deeplink: DeeplinkModel? = null
    )

    /** The heading of the faculties section, and whether it is new. */
    class CoownerMeta(val header: String? = null, val isNew: Boolean? = null)

    class UpcomingLiveClasses(
        val text: String? = null,
        val subText: String? = null,
        val upcomingLiveClasses: ArrayList<UpcomingLiveModel>? = null,
        val isViewAllEnabled: Int = 0
    )

    /** The like count ("0" or empty: hidden) and its icon. */
    class Likes(val icon: String? = null, val value: String? = null)

    /** A coloured text; empty colours are not applied. */
    class Label(val text: String? = null, val txtColor: String = "", val bgColor: String = "")

    class ImportInfo(val text: String = "")

    /** A category of the course, with its sub-categories. */
    class Category(val name: String? = null, val subCat: ArrayList<Category>? = null)

    class UserShipmentAddress(val phoneNumber: String? = null, val address: String? = null, val deliveryAddressId: Int? = null)

    /** Whether the course's videos are restricted or may play on the web, and the texts that say how. */
    class VideoRestrictionModel(
        val isWebVideoAllowed: Int? = null,
        val isVideoRestricted: Int? = null,
        val restrictionTexts: List<String>? = null
    )

    /** Whether a sample of the course can be watched, and the hint that says so. */
    class SamplingData(val isEnabled: Int? = null, val showHint: Int? = null, val hintText: String? = null)

    /** The limits on how often and how long a student may watch the videos. */
    class VideoDisclaimerModel(
        val restrictionViewsModel: OverviewRestrictionInfoModel? = null,
        val restrictionDurationModel: OverviewRestrictionInfoModel? = null
    )

    class OverviewRestrictionInfoModel(val subHeading: String? = null, val textList: List<String>? = null)

    /**
     * The course's prices: coursePrice, discount and handlingCharges in rupees; totalPayableAmount
     * (what a student pays) and totalAmount (shown to tutors, -1 to hide it) in paise. isPreview
     * marks a course a tutor previews for resale; isPriceDetails, whether its resale prices show.
     */
    class PriceDetails(
        val isPreview: Int = 0,
        val coursePrice: Double? = null,
        val discount: Double? = null,
        val handlingCharges: Double? = null,
        val totalPayableAmount: Long = 0,
        val totalAmount: Long = 0,
        val tncUrl: String? = null,
        val priceBreakup: PriceBreakupModel? = null,
        val resalePricing: ResalePricingModel? = null,
        val isPriceDetails: Int? = null
    )

    /** The sheet that offers the course when a trial ends; price and discount in rupees. */
    class EndSessionCard(
        val title: String? = null,
        val courseImageUrl: String? = null,
        val courseName: String? = null,
        val price: Double? = null,
        val discount: Double? = null,
        val handlingChargesText: String? = null,
        val text: String? = null,
        val buttonText: String? = null,
        val bottomDrawerFooter: BottomDrawerFooter? = null
    )

    /** The coupon offer at the foot of the sheet. */
    class BottomDrawerFooter(
        val icon: String? = null,
        val heading: String? = null,
        val subHeading: String? = null,
        val emblem: Label? = null
    )
}
