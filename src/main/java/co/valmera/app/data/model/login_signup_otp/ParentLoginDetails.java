/*
 * Login details of a parent: the parent's id and children, a list that starts empty rather than
 * null.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.StudentBaseModel;
import java.util.ArrayList;

public class ParentLoginDetails extends UserLoginDetails {
    public int parentId;
    public ArrayList<StudentBaseModel> children = new ArrayList<>();
}
