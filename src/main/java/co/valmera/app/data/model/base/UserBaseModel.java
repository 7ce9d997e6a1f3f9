package co.valmera.app.data.model.base;

public class UserBaseModel {
    public Integer id;
    public String name;
    public String email;
    public String mobile;
    public int type;
    public String imageUrl;
    public String dob;
    public String bio;
    /** From a user lookup: whether the contact has an account, and whether it has signed up (YesNo). */
    public int exists;
    public int signedUp;

    public void setId(Integer id) { this.id = id; }

    public void setName(String name) { this.name = name; }

    public void setEmail(String email) { this.email = email; }

    public void setMobile(String mobile) { this.mobile = mobile; }

    public void setType(int type) { this.type = type; }
}
