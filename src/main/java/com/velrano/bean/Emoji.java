/*
 * Holds emoji data as a list of groups. Each group has an int id, a title and its emoji entries,
 * and each entry has a string id, a file name and a tip. All members are plain getters and
 * setters.
 */
package com.velrano.bean;

import java.util.List;

public class Emoji {

    /**
     * Null until set, with no empty default, so callers must check it before iterating.
     */
    private List<GroupsDYP> groups;

    public void setGroups(List<GroupsDYP> groups) {
        this.groups = groups;
    }

    public List<GroupsDYP> getGroups() {
        return groups;
    }

    public static class GroupsDYP {
        private int gid;
        private String title;
        private List<EmojiDYP> emoji;

        public void setGid(int gid) {
            this.gid = gid;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setEmoji(List<EmojiDYP> emoji) {
            this.emoji = emoji;
        }

        public int getGid() {
            return gid;
        }

        public String getTitle() {
            return title;
        }

        public List<EmojiDYP> getEmoji() {
            return emoji;
        }

        /**
         * Nested inside GroupsDYP, so its full type is Emoji.GroupsDYP.EmojiDYP. The entry id is a
         * string, while the group id is an int.
         */
        public static class EmojiDYP {
            private String id;
            private String filenm;
            private String tip;

            public void setId(String id) {
                this.id = id;
            }

            public void setFilenm(String filenm) {
                this.filenm = filenm;
            }

            public void setTip(String tip) {
                this.tip = tip;
            }

            public String getId() {
                return id;
            }

            public String getFilenm() {
                return filenm;
            }

            public String getTip() {
                return tip;
            }
        }
    }
}
