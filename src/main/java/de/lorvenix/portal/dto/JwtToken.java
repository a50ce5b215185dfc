package de.lorvenix.portal.dto;

/**
 * A JSON web token that the server hands out with the device info.
 */
public class JwtToken {
    /**
     * The encoded token string; nothing here parses or checks it.
     */
    private String token;

    public String getToken() {
        return token;
    }
}
