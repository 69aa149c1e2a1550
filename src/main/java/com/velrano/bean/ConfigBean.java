/*
 * Holds app configuration: a version, photo expiry values and URL bases for show, user, fishery
 * and shop photos, geo type strings, the region data version and URL, and nested type lists.
 * Nested static classes describe plaza types, fishery and shop activity types with their
 * sub-types, score levels and tag groups. The same TypesDYP entry shape serves plaza types,
 * discovery info and the three report-type lists. The SerializedName import shows the class is
 * read by Gson, which matches JSON keys to field names.
 */
package com.velrano.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConfigBean {
    /**
     * Scalar settings are kept as strings, so callers parse them where a number is needed. Unset
     * ones are null.
     */
    private String version;
    private String show_photo_expires;
    private String user_photo_expires;
    private String fishery_photo_expires;
    private String fishery_geo_type;
    private String show_geo_type;
    private String show_photourl_base;
    private String fishery_photourl_base;
    private String shop_photourl_base;
    private String user_photourl_base;
    private String region_data_version;
    private String region_data_url;
    /**
     * Both nested objects stay null until set, so callers must check them before reading their
     * fields.
     */
    private PlazaTypeInfoDYP plaza_type_info;
    private ActivityTypeInfoDYP activity_type_info;
    private String shop_geo_type;

    public String getShop_geo_type() {
        return shop_geo_type;
    }

    public void setShop_geo_type(String shop_geo_type) {
        this.shop_geo_type = shop_geo_type;
    }

    /**
     * These four lists start empty, so they stay non-null until a setter or the parser assigns
     * something else. score_level and tag_data have no initializer and start as null.
     */
    private List<PlazaTypeInfoDYP.TypesDYP> show_report_type = new ArrayList<>();
    private List<PlazaTypeInfoDYP.TypesDYP> discovery_info = new ArrayList<>();
    private List<PlazaTypeInfoDYP.TypesDYP> shop_report_type = new ArrayList<>();
    private List<PlazaTypeInfoDYP.TypesDYP> fishery_report_type = new ArrayList<>();
    private List<ScoreLevelDYP> score_level;
    private List<TagDataDYP> tag_data;

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this config.
     */
    public List<PlazaTypeInfoDYP.TypesDYP> getDiscovery_info() {
        return discovery_info;
    }

    /**
     * Stores the list reference passed in. A null argument replaces the empty default.
     */
    public void setDiscovery_info(List<PlazaTypeInfoDYP.TypesDYP> discovery_info) {
        this.discovery_info = discovery_info;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setShow_photo_expires(String show_photo_expires) {
        this.show_photo_expires = show_photo_expires;
    }

    public void setUser_photo_expires(String user_photo_expires) {
        this.user_photo_expires = user_photo_expires;
    }

    public void setFishery_photo_expires(String fishery_photo_expires) {
        this.fishery_photo_expires = fishery_photo_expires;
    }

    public void setFishery_geo_type(String fishery_geo_type) {
        this.fishery_geo_type = fishery_geo_type;
    }

    public void setShow_geo_type(String show_geo_type) {
        this.show_geo_type = show_geo_type;
    }

    public void setShow_photourl_base(String show_photourl_base) {
        this.show_photourl_base = show_photourl_base;
    }

    public void setFishery_photourl_base(String fishery_photourl_base) {
        this.fishery_photourl_base = fishery_photourl_base;
    }

    public void setShop_photourl_base(String shop_photourl_base) {
        this.shop_photourl_base = shop_photourl_base;
    }

    public void setUser_photourl_base(String user_photourl_base) {
        this.user_photourl_base = user_photourl_base;
    }

    public void setRegion_data_version(String region_data_version) {
        this.region_data_version = region_data_version;
    }

    public void setRegion_data_url(String region_data_url) {
        this.region_data_url = region_data_url;
    }

    public void setPlaza_type_info(PlazaTypeInfoDYP plaza_type_info) {
        this.plaza_type_info = plaza_type_info;
    }

    public void setActivity_type_info(ActivityTypeInfoDYP activity_type_info) {
        this.activity_type_info = activity_type_info;
    }

    public void setShow_report_type(List<PlazaTypeInfoDYP.TypesDYP> show_report_type) {
        this.show_report_type = show_report_type;
    }

    public void setShop_report_type(List<PlazaTypeInfoDYP.TypesDYP> shop_report_type) {
        this.shop_report_type = shop_report_type;
    }

    public void setFishery_report_type(List<PlazaTypeInfoDYP.TypesDYP> fishery_report_type) {
        this.fishery_report_type = fishery_report_type;
    }

    public void setScore_level(List<ScoreLevelDYP> score_level) {
        this.score_level = score_level;
    }

    public void setTag_data(List<TagDataDYP> tag_data) {
        this.tag_data = tag_data;
    }

    public String getVersion() {
        return version;
    }

    public String getShow_photo_expires() {
        return show_photo_expires;
    }

    public String getUser_photo_expires() {
        return user_photo_expires;
    }

    public String getFishery_photo_expires() {
        return fishery_photo_expires;
    }

    public String getFishery_geo_type() {
        return fishery_geo_type;
    }

    public String getShow_geo_type() {
        return show_geo_type;
    }

    public String getShow_photourl_base() {
        return show_photourl_base;
    }

    public String getFishery_photourl_base() {
        return fishery_photourl_base;
    }

    public String getShop_photourl_base() {
        return shop_photourl_base;
    }

    public String getUser_photourl_base() {
        return user_photourl_base;
    }

    public String getRegion_data_version() {
        return region_data_version;
    }

    public String getRegion_data_url() {
        return region_data_url;
    }

    public PlazaTypeInfoDYP getPlaza_type_info() {
        return plaza_type_info;
    }

    public ActivityTypeInfoDYP getActivity_type_info() {
        return activity_type_info;
    }

    public List<PlazaTypeInfoDYP.TypesDYP> getShow_report_type() {
        return show_report_type;
    }

    public List<PlazaTypeInfoDYP.TypesDYP> getShop_report_type() {
        return shop_report_type;
    }

    public List<PlazaTypeInfoDYP.TypesDYP> getFishery_report_type() {
        return fishery_report_type;
    }

    public List<ScoreLevelDYP> getScore_level() {
        return score_level;
    }

    public List<TagDataDYP> getTag_data() {
        return tag_data;
    }

    /**
     * One named score band with int bounds min and max. Nothing here checks that min is not
     * greater than max.
     */
    public static class ScoreLevelDYP {
        private String name;
        private int min;
        private int max;

        public void setName(String name) {
            this.name = name;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public String getName() {
            return name;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * Holds one activity-type entry for fisheries and one for shops, and both use the FisheryDYP
     * shape.
     */
    public static class ActivityTypeInfoDYP {
        private FisheryDYP fishery;
        private FisheryDYP shop;

        public void setFishery(FisheryDYP fishery) {
            this.fishery = fishery;
        }

        public void setShop(FisheryDYP shop) {
            this.shop = shop;
        }

        public FisheryDYP getFishery() {
            return fishery;
        }

        public FisheryDYP getShop() {
            return shop;
        }

        /**
         * An int type id with its list of named sub-types. sub_type is null until set.
         */
        public static class FisheryDYP {
            private int typeid;
            private List<SubTypeDYP> sub_type;

            public void setTypeid(int typeid) {
                this.typeid = typeid;
            }

            public void setSub_type(List<SubTypeDYP> sub_type) {
                this.sub_type = sub_type;
            }

            public int getTypeid() {
                return typeid;
            }

            public List<SubTypeDYP> getSub_type() {
                return sub_type;
            }

            /**
             * Pairs a name with an int sub id, which defaults to 0 when unset.
             */
            public static class SubTypeDYP {
                private String name;
                private int sub_id;

                public void setName(String name) {
                    this.name = name;
                }

                public void setSub_id(int sub_id) {
                    this.sub_id = sub_id;
                }

                public String getName() {
                    return name;
                }

                public int getSub_id() {
                    return sub_id;
                }
            }
        }
    }

    /**
     * Groups a picture URL base with its type entries. Nothing here joins the base with an entry's
     * pic value.
     */
    public static class PlazaTypeInfoDYP {
        private String pic_url_base;
        private List<TypesDYP> types;

        public void setPic_url_base(String pic_url_base) {
            this.pic_url_base = pic_url_base;
        }

        public void setTypes(List<TypesDYP> types) {
            this.types = types;
        }

        public String getPic_url_base() {
            return pic_url_base;
        }

        public List<TypesDYP> getTypes() {
            return types;
        }

        /**
         * One type entry. Its id, name, icon, url, pic and the x, y, w, h values are all strings,
         * while nopage is an int that defaults to 0.
         */
        public static class TypesDYP {
            private String icon;
            private String url;
            private int nopage;
            private String id;
            private String name;
            private String pic;
            private String x;
            private String y;

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getVer() {
                return ver;
            }

            public void setVer(String ver) {
                this.ver = ver;
            }

            /**
             * These fields come after the accessors that use them, which Java allows because
             * fields are visible throughout the class body.
             */
            private String ver;
            private String w;
            private String h;

            public void setNopage(int nopage) {
                this.nopage = nopage;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPic(String pic) {
                this.pic = pic;
            }

            public void setX(String x) {
                this.x = x;
            }

            public void setY(String y) {
                this.y = y;
            }

            public void setW(String w) {
                this.w = w;
            }

            public void setH(String h) {
                this.h = h;
            }

            public int getNopage() {
                return nopage;
            }

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getPic() {
                return pic;
            }

            public String getX() {
                return x;
            }

            public String getY() {
                return y;
            }

            public String getW() {
                return w;
            }

            public String getH() {
                return h;
            }
        }
    }

    /**
     * A tag group with a class, a name and its list of sub-tag strings.
     */
    public static class TagDataDYP {
        /**
         * The JSON key is "class", which is a Java keyword, so the field is named classX and this
         * annotation tells Gson to map the key to it.
         */
        @SerializedName("class")
        private String classX;
        private String name;
        private List<String> sub_list;

        public void setClassX(String classX) {
            this.classX = classX;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSub_list(List<String> sub_list) {
            this.sub_list = sub_list;
        }

        public String getClassX() {
            return classX;
        }

        public String getName() {
            return name;
        }

        public List<String> getSub_list() {
            return sub_list;
        }
    }
}
