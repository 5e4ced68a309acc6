package com.uservoice.uservoicesdk;

/**
 * Stand-in for the UserVoice SDK's settings, which no registry serves: the feedback site and
 * the forum to open.
 */
public class Config {

    final String site;
    int forumId;
    boolean showContactUs = true;
    boolean showKnowledgeBase = true;

    public Config(String site) {
        this.site = site;
    }

    public void setShowContactUs(boolean showContactUs) {
        this.showContactUs = showContactUs;
    }

    public void setShowKnowledgeBase(boolean showKnowledgeBase) {
        this.showKnowledgeBase = showKnowledgeBase;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }
}
