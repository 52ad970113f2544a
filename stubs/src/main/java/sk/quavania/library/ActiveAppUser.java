/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the user logged in to the library.
 */
package sk.quavania.library;

public class ActiveAppUser {
    private String userName;
    private String email;
    private String token;

    protected ActiveAppUser() {
    }

    public ActiveAppUser(String userName, String email, String token) {
        this.userName = userName;
        this.email = email;
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    /**
     * The token as it may be shown in a log: its first four characters only.
     */
    public String getAnonymizedToken() {
        if (token == null) {
            return null;
        }
        return token.length() <= 4 ? "****" : token.substring(0, 4) + "****";
    }
}
