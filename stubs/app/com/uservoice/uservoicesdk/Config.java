// Stand-in for the UserVoice SDK's Config (the UserVoice service is not served here). It holds the
// site and forum that LayoutUtils.ConfigureUserVoice sets.
package com.uservoice.uservoicesdk;

public class Config {
    private final String site;
    private int forumId;

    public Config(String site) {
        this.site = site;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }
}
