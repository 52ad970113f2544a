/*
 * Jackson target for the user name, email and token. Unknown keys are ignored.
 */
package sk.quavania.android.purchase.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user the backend returns for user/Login.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo {

    @JsonProperty("UserName")
    private String userName;
    @JsonProperty("Email")
    private String email;
    /**
     * Stays null when the answer has no "Token", so callers must handle a missing token.
     */
    @JsonProperty("Token")
    private String token;

    public UserInfo() {}

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
