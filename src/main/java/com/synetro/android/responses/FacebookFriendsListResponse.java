/*
 * Mirrors the nesting of the Graph reply: the top-level "data" array becomes the list of FBFriend,
 * and each friend's picture URL sits two levels down, under "picture", then "data", then "url".
 */
package com.synetro.android.responses;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The user's Facebook friends who use the app, as the Graph friends call lists them under "data".
 */
public class FacebookFriendsListResponse {

    @JsonProperty("data")
    private ArrayList<FBFriend> friends;

    public ArrayList<FBFriend> getFriends() {
        return friends;
    }

    /**
     * One entry of the "data" array, with its id, name, "installed" flag and picture.
     */
    public static class FBFriend {

        @JsonProperty("id")
        private long id;

        @JsonProperty("name")
        private String name;

        @JsonProperty("installed")
        private boolean installed;

        @JsonProperty("picture")
        private Picture picture;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isInstalled() {
            return installed;
        }

        public Picture getPicture() {
            return picture;
        }
    }

    public static class Picture {

        @JsonProperty("data")
        private PictureData pictureData;

        /**
         * Callers reach the URL through getPicture().getPictureData().getUrl(), and each step is
         * null when that level is missing from the JSON.
         */
        public PictureData getPictureData() {
            return pictureData;
        }
    }

    public static class PictureData {

        @JsonProperty("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
