package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact as the server knows it (sms/GetKnownContacts). PicSize is the byte length of the photo
 * last sent, 0 when there is none.
 */
public class ContactInfoMin {

    private String ContactID;
    private String Name;
    private List<ContactInfoPhone> Phones = new ArrayList<ContactInfoPhone>();
    private int PicSize;

    public ContactInfoMin() {

    }

    @JsonProperty("ContactID")
    public String getContactID() {
        return ContactID;
    }

    public void setContactID(String contactID) {
        ContactID = contactID;
    }

    @JsonProperty("Name")
    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    @JsonProperty("Phones")
    public List<ContactInfoPhone> getPhones() {
        return Phones;
    }

    public void setPhones(List<ContactInfoPhone> phones) {
        Phones = phones;
    }

    @JsonProperty("PicSize")
    public int getPicSize() {
        return PicSize;
    }

    public void setPicSize(int picSize) {
        PicSize = picSize;
    }
}
