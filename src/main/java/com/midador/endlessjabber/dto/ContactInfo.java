package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A phone contact as it is posted to sms/PostContact. Photo is a Base64 JPEG, or null when the
 * photo is unchanged or absent.
 */
public class ContactInfo extends ContactInfoMin {

    private String Photo;
    private String PhotoMimeType;

    public ContactInfo(String name, String contactID) {
        setName(name);
        setContactID(contactID);
    }

    @JsonProperty("Photo")
    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }

    @JsonProperty("PhotoMimeType")
    public String getPhotoMimeType() {
        return PhotoMimeType;
    }

    public void setPhotoMimeType(String photoMimeType) {
        PhotoMimeType = photoMimeType;
    }
}
