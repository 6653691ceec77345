// Stand-in for the Facebook Android SDK 4.x's Sharer (com.facebook.share): the result of a share,
// the id of the post it made.
package com.facebook.share;

public interface Sharer {
    /**
     * Lacks the SDK's getPostId(); the id shows only in toString.
     */
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "Sharer.Result{postId=" + postId + "}";
        }
    }
}
