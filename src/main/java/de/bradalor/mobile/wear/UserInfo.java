/*
 * Holds the user name, server base URL and node that a watch sends as JSON, filled by Gson from
 * single-letter keys and read through getters only.
 */
package de.bradalor.mobile.wear;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfo implements Serializable {

    // JSON keys as the watch sends them
    @SerializedName("e")
    private String baseUrl;

    @SerializedName("d")
    private String userName;

    @SerializedName("f")
    private String node;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getNode() {
        return node;
    }

    public String getUserName() {
        return userName;
    }
}
