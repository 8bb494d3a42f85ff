package com.midador.endlessjabber.dto;

import com.midador.yappy.dto.Conversation;

/**
 * A conversation row of the share picker, with its selection state. Not read from JSON; built from
 * the local messenger database.
 */
public class ShareConversation extends Conversation {

    private boolean IsSelected;

    public ShareConversation(int NumberScheduled, Long LastMessageTime, int NumberUnread, String UniqueIdentifier,
                             Boolean HasYappy, String[] Avatars, String[] Names, String[] PhonesParsed,
                             String[] PhonesRaw, Long LastViewed, int NumberUnreadSMS) {
        super(NumberScheduled, LastMessageTime, NumberUnread, UniqueIdentifier, HasYappy, Avatars, Names,
                PhonesParsed, PhonesRaw, LastViewed, NumberUnreadSMS);
    }

    public boolean getIsSelected() {
        return IsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        IsSelected = isSelected;
    }
}
