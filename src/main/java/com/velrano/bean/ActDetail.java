/*
 * Holds the details of one activity and its owner in private fields, each with a getter and a
 * setter and no other logic.
 */
package com.velrano.bean;

public class ActDetail {

    private int ret;
    /**
     * Counts are kept as strings, so code that compares or adds them must parse them first. An
     * unset count is null, not 0.
     */
    private String comment_count;
    private String cache_flag;
    private String show_count;
    /**
     * The etag, times and type codes are longs that default to 0 until set. No unit or meaning is
     * applied to them here.
     */
    private long etag;
    private String description;
    private String activityid;
    /**
     * The owner object and owner_id are set independently, and nothing here checks that owner_id
     * matches owner.getId().
     */
    private OwnerEntity owner;
    private String owner_id;
    private long activity_time;
    private long sub_type;
    private long expire_time;
    private long type;

    /**
     * Setters store the value as given, with no checks.
     */
    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setComment_count(String comment_count) {
        this.comment_count = comment_count;
    }

    public void setCache_flag(String cache_flag) {
        this.cache_flag = cache_flag;
    }

    public void setShow_count(String show_count) {
        this.show_count = show_count;
    }

    public void setEtag(long etag) {
        this.etag = etag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActivityid(String activityid) {
        this.activityid = activityid;
    }

    /**
     * Stores the reference passed in, so later changes to that OwnerEntity show through this
     * object.
     */
    public void setOwner(OwnerEntity owner) {
        this.owner = owner;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public void setActivity_time(long activity_time) {
        this.activity_time = activity_time;
    }

    public void setSub_type(long sub_type) {
        this.sub_type = sub_type;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public void setType(long type) {
        this.type = type;
    }

    public int getRet() {
        return ret;
    }

    public String getComment_count() {
        return comment_count;
    }

    public String getCache_flag() {
        return cache_flag;
    }

    public String getShow_count() {
        return show_count;
    }

    public long getEtag() {
        return etag;
    }

    public String getDescription() {
        return description;
    }

    public String getActivityid() {
        return activityid;
    }

    public OwnerEntity getOwner() {
        return owner;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public long getActivity_time() {
        return activity_time;
    }

    public long getSub_type() {
        return sub_type;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public long getType() {
        return type;
    }

    /**
     * Static, so it can be created without an ActDetail. Counts are strings, and poi_code is an
     * int that defaults to 0.
     */
    public static class OwnerEntity {

        private String id;
        private String title;
        private String fave_count;
        private int poi_code;
        private String share_count;
        private String activity_count;
        private String photo_info;
        /**
         * Longitude and latitude are strings, so any code that needs numbers must parse them. An
         * unset pair stays null.
         */
        private String longitude;
        private String latitude;

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setFave_count(String fave_count) {
            this.fave_count = fave_count;
        }

        public void setPoi_code(int poi_code) {
            this.poi_code = poi_code;
        }

        public void setShare_count(String share_count) {
            this.share_count = share_count;
        }

        public void setActivity_count(String activity_count) {
            this.activity_count = activity_count;
        }

        public void setPhoto_info(String photo_info) {
            this.photo_info = photo_info;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getFave_count() {
            return fave_count;
        }

        public int getPoi_code() {
            return poi_code;
        }

        public String getShare_count() {
            return share_count;
        }

        public String getActivity_count() {
            return activity_count;
        }

        public String getPhoto_info() {
            return photo_info;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getLatitude() {
            return latitude;
        }
    }
}
