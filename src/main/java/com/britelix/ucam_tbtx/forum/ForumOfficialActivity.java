package com.britelix.ucam_tbtx.forum;

/** The official posts: ForumUserPostsActivity's screen with type=official. */
public class ForumOfficialActivity extends ForumUserPostsActivity {
    /**
     * Besides the title, this switches getData to type=official and leaves out post_user_id.
     */
    @Override
    protected boolean isOfficial() {
        return true;
    }
}
