// Stand-in for the Facebook SDK's SharePhotoContent (facebook-share): the pictures of a photo share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * validate() exists only in this stub, not the public SDK, and it puts no cap on the photo count.
 */
public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public String validate() {
        if (photos.isEmpty()) {
            return "a photo share needs a photo";
        }
        for (SharePhoto photo : photos) {
            if (photo.getBitmap() == null) {
                return "a photo to share has no bitmap";
            }
        }
        return null;
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<>(photos));
        }
    }
}
