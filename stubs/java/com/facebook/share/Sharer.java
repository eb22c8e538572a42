// Stand-in for the Facebook SDK's Sharer, part of the Facebook sign-in service stand-in.
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
