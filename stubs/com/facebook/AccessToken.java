// Stand-in for the Facebook SDK's AccessToken: the token a Facebook login gave, with the email and
// name of the account it belongs to (what Firebase would learn by asking Facebook).
package com.facebook;

public class AccessToken {
    private final String token;
    private final String email;
    private final String name;

    public AccessToken(String token, String email, String name) {
        this.token = token;
        this.email = email;
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    /**
     * The SDK's token has no email or name getters.
     */
    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
