/*
 * Holds one account as read from JSON: Jackson builds it through the annotated constructor, which
 * passes each value through its setter, while the no-argument constructor plus setters serves code
 * that builds accounts by hand. The avatar URL starts as an empty string, and uniqueRowID has no
 * JSON key, so it stays 0 until setUniqueRowID is called.
 */
package com.midador.yappy.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Account {

    private String Identifier;
    private String NickName;
    private String UniqueIdentifier;
    /**
     * Boxed, so it holds null when the JSON leaves it out.
     */
    private Boolean IsThisDevice;
    private long uniqueRowID;
    private String AvatarURL = "";

    public Account() {

    }

    /**
     * The JSON key is "Avatar", not "AvatarURL"; a missing or null value becomes "", so a parsed
     * account never returns null from getAvatarURL.
     */
    @JsonCreator
    public Account(
            @JsonProperty("Identifier") String Identifier,
            @JsonProperty("NickName") String NickName,
            @JsonProperty("UniqueIdentifier") String UniqueIdentifier,
            @JsonProperty("IsThisDevice") Boolean IsThisDevice,
            @JsonProperty("Avatar") String AvatarURL
    ) {
        setIdentifier(Identifier);
        setNickName(NickName);
        setUniqueIdentifier(UniqueIdentifier);
        setIsThisDevice(IsThisDevice);
        setAvatarURL(AvatarURL == null ? "" : AvatarURL);
    }

    public String getIdentifier() {
        return Identifier;
    }

    public void setIdentifier(String identifier) {
        Identifier = identifier;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getUniqueIdentifier() {
        return UniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        UniqueIdentifier = uniqueIdentifier;
    }

    public Boolean getIsThisDevice() {
        return IsThisDevice;
    }

    public void setIsThisDevice(Boolean isThisDevice) {
        IsThisDevice = isThisDevice;
    }

    public long getUniqueRowID() {
        return uniqueRowID;
    }

    public void setUniqueRowID(long uniqueRowID) {
        this.uniqueRowID = uniqueRowID;
    }

    public String getAvatarURL() {
        return AvatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        AvatarURL = avatarURL;
    }
}
