/*
 * Holds one person in a conversation: a name, parsed and raw phone numbers, and an avatar.
 * Conversation's constructor fills one Participant per entry of its parallel JSON arrays and reads
 * them back through the getters, and any field may be null.
 */
package com.midador.yappy.dto;

public class Participant {
    private String Name;
    private String PhoneParsed;
    private String PhoneRaw;
    private String Avatar;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPhoneParsed() {
        return PhoneParsed;
    }

    public void setPhoneParsed(String phoneParsed) {
        PhoneParsed = phoneParsed;
    }

    public String getPhoneRaw() {
        return PhoneRaw;
    }

    public void setPhoneRaw(String phoneRaw) {
        PhoneRaw = phoneRaw;
    }

    public String getAvatar() {
        return Avatar;
    }

    public void setAvatar(String avatar) {
        Avatar = avatar;
    }
}
