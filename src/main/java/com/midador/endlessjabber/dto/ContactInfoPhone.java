/*
 * Pairs one phone number with its type label; Jackson reads and writes both through the annotated
 * getters and the setters.
 */
package com.midador.endlessjabber.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One number of a contact with its type name (e.g. "Mobile").
 */
public class ContactInfoPhone {

    private String Phone;
    private String Type;

    /**
     * Jackson needs this empty constructor to build the object before it calls the setters.
     */
    public ContactInfoPhone() {

    }

    public ContactInfoPhone(String phone, String type) {
        Phone = phone;
        Type = type;
    }

    @JsonProperty("Phone")
    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    @JsonProperty("Type")
    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
