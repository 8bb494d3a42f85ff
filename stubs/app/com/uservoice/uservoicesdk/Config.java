// Stand-in for the UserVoice SDK's Config (the UserVoice service is not served here). The site and
// forum that LayoutUtils.ConfigureUserVoice sets are not used by the stand-in, so it keeps nothing.
package com.uservoice.uservoicesdk;

public class Config {

    public Config(String site) {
    }

    public void setForumId(int forumId) {
    }
}
