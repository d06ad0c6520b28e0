// Stand-in for the Facebook SDK's ShareContent (facebook-share): what a share dialog shows.
package com.facebook.share.model;

public abstract class ShareContent {
    /** Why this content cannot be shared, or null when it can. */
    public abstract String validate();
}
