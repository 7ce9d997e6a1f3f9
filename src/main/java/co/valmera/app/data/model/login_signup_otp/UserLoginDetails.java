package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.UserBaseModel;

public class UserLoginDetails {
    public String token;
    public String refreshToken;
    public long tokenExpiryTime;
    public UserBaseModel user;
    public String userCreatedDate;
    public UserSettings userSettings;
    public OrganizationDetails organizationDetails;

    public static class UserSettings {
        public boolean sms;
        public boolean emails;
        public boolean notifications;
    }
}
