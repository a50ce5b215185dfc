package de.lorvenix.portal.dto;

/**
 * The device's registration at the portal: its PIN and the tokens that the web pages get as
 * cookies.
 */
public class DeviceInfo {
    private String deviceId;
    private String pin;
    private String connectToken;
    /**
     * Web token and JWT are separate objects; either may be null.
     */
    private Token webToken;
    private JwtToken jwt;

    public String getDeviceId() {
        return deviceId;
    }

    public String getPin() {
        return pin;
    }

    public String getConnectToken() {
        return connectToken;
    }

    public Token getWebToken() {
        return webToken;
    }

    public JwtToken getJwt() {
        return jwt;
    }

    public static class Token {
        private String tokenValue;

        public String getTokenValue() {
            return tokenValue;
        }
    }
}
