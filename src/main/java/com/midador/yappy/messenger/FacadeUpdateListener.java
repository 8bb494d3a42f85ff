/*
 * Declares the callbacks a messenger facade uses to report refresh progress and conversation
 * switches.
 */
package com.midador.yappy.messenger;

public interface FacadeUpdateListener {
	public void RefreshAccount(Boolean status);

	public void RefreshConversation(Boolean status);

	public void RefreshMessages(Boolean status);

	public void ChangeConversation();
}
