/*
 * Copies a Parse user account into a serializable object in its constructor: username, email,
 * name, birth date, registration text, location fields and two flags. After construction the class
 * holds only these copied values and exposes a few of them through getters.
 */
package app.model;

import com.parse.ParseUser;

import java.io.Serializable;
import java.util.Date;

public class AppUser implements Serializable {
    private String objectId;
    private String userName;
    private String email;
    private boolean admin;

    private String city;
    private String country;
    private String name;
    private String zipCode;
    private String registering;
    private boolean verified;
    private Date dob;
    private boolean enabled;

    public AppUser(ParseUser object) {
        objectId = object.getObjectId();
        userName = object.getString("user_name");
        email = object.getEmail();
        name = object.getString("name");
        dob = object.getDate("dob");
        registering = object.getString("registering");
        city = object.getString("city");
        country = object.getString("country");
        zipCode = object.getString("zip_code");

        // The admin and verified flags keep the Java default false unless the key exists and holds
        // a non-null value, so an absent or null entry reads as neither admin nor verified.
        if (object.has("is_admin") && object.get("is_admin") != null) {
            this.admin = object.getBoolean("is_admin");
        }

        if (object.has("is_verified") && object.get("is_verified") != null) {
            this.verified = object.getBoolean("is_verified");
        }
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Enabled is never read from the ParseUser; it stays false until this setter changes it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
