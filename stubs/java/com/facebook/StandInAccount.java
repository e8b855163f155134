// Stand-in for the Facebook SDK 3: the Facebook account the stand-in "logs in" with. The sign-in
// service is not reachable here, so Session opens this account instead and Request answers with
// its profile. Tests or a run choose it with Session.setStandInAccount(...); null there means the
// user cancels the login dialog.
package com.facebook;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInAccount {
    public static final StandInAccount DEFAULT = new StandInAccount(
            "100001234567890", "Jane", "Citizen", "jane.citizen@example.com", "female",
            "standin-fb-token-100001234567890");

    public final String id;
    public final String firstName;
    public final String lastName;
    public final String email;
    public final String gender;
    public final String accessToken;

    /** A null accessToken stands for "standin-fb-token-" + id. */
    public StandInAccount(String id, String firstName, String lastName, String email, String gender, String accessToken) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.gender = gender;
        this.accessToken = accessToken != null ? accessToken : "standin-fb-token-" + id;
    }

    /** The Graph "me" profile of this account, as the Graph API names its fields. */
    public Map<String, Object> toGraphProfile() {
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        profile.put("id", id);
        profile.put("first_name", firstName);
        profile.put("last_name", lastName);
        profile.put("name", (firstName + " " + lastName).trim());
        if (email != null) {
            profile.put("email", email);
        }
        if (gender != null) {
            profile.put("gender", gender);
        }
        return profile;
    }
}
