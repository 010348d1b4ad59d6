/*
 * Models a purchasable plan that fastjson decodes and Android components pass around as a
 * Parcelable. Plan keeps the plan's details both as raw JSON text from the "content" key and as a
 * parsed Content object from "_content"; setting the raw text through its setter also re-parses it
 * into content. Writing and reading a parcel must follow the same field order, which Plan and its
 * nested Content each keep between their writeToParcel methods and Parcel constructors.
 */
package com.ralvovio.presentation.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.ralvovio.common.utils.JsonParser;

public class Plan implements Parcelable {

    private String id;
    /**
     * The empty name and zero numbers hold when the JSON omits a key; id has no default and stays
     * null.
     */
    private String name = "";
    private double price = 0;
    private int autoRenew = 0;
    private int autoResetBandwidth = 0;
    private int status = 0;

    @JSONField(name = "content")
    private String contentJson;

    /**
     * Held alongside contentJson; the two can disagree if setContent is called directly after
     * setContentJson.
     */
    @JSONField(name = "_content")
    private Content content;

    public Plan() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, price, the three ints,
     * contentJson, then content; assigning fields directly here skips the re-parse in
     * setContentJson.
     */
    protected Plan(Parcel in) {
        id = in.readString();
        name = in.readString();
        price = in.readDouble();
        autoRenew = in.readInt();
        autoResetBandwidth = in.readInt();
        status = in.readInt();
        contentJson = in.readString();
        // Content's class loader is passed so its CREATOR can be found; a null content written by
        // writeParcelable reads back as null.
        content = in.readParcelable(Content.class.getClassLoader());
    }

    /**
     * Android calls this to rebuild Plan instances, and arrays of them, from a parcel.
     */
    public static final Creator<Plan> CREATOR = new Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel in) {
            return new Plan(in);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(int autoRenew) {
        this.autoRenew = autoRenew;
    }

    public int getAutoResetBandwidth() {
        return autoResetBandwidth;
    }

    public void setAutoResetBandwidth(int autoResetBandwidth) {
        this.autoResetBandwidth = autoResetBandwidth;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContentJson() {
        return contentJson;
    }

    public void setContentJson(String contentJson) {
        this.contentJson = contentJson;
        // Keeps content in step with the raw text, so a later getContent returns the parsed form
        // of this string.
        setContent(JsonParser.parseObject(contentJson, Content.class));
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    /**
     * Parsed plan details; fastjson maps keys such as "class", "class_expire", "reset_value",
     * "reset_exp", "speedlimit" and "content_extra" onto the renamed fields, and every value is
     * held as a string.
     */
    public static class Content implements Parcelable {
        private String bandwidth;
        private String expire;
        @JSONField(name = "class")
        private String level;
        @JSONField(name = "class_expire")
        private String levelExpire;
        private String reset;
        @JSONField(name = "reset_value")
        private String resetValue;
        @JSONField(name = "reset_exp")
        private String resetExpire;
        @JSONField(name = "speedlimit")
        private String speedLimited;
        private String connector;
        @JSONField(name = "content_extra")
        private String contentExtra;

        public String getBandwidth() {
            return bandwidth;
        }

        public void setBandwidth(String bandwidth) {
            this.bandwidth = bandwidth;
        }

        public String getExpire() {
            return expire;
        }

        public void setExpire(String expire) {
            this.expire = expire;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getLevelExpire() {
            return levelExpire;
        }

        public void setLevelExpire(String levelExpire) {
            this.levelExpire = levelExpire;
        }

        public String getReset() {
            return reset;
        }

        public void setReset(String reset) {
            this.reset = reset;
        }

        public String getResetValue() {
            return resetValue;
        }

        public void setResetValue(String resetValue) {
            this.resetValue = resetValue;
        }

        public String getResetExpire() {
            return resetExpire;
        }

        public void setResetExpire(String resetExpire) {
            this.resetExpire = resetExpire;
        }

        public String getSpeedLimited() {
            return speedLimited;
        }

        public void setSpeedLimited(String speedLimited) {
            this.speedLimited = speedLimited;
        }

        public String getConnector() {
            return connector;
        }

        public void setConnector(String connector) {
            this.connector = connector;
        }

        public String getContentExtra() {
            return contentExtra;
        }

        public void setContentExtra(String contentExtra) {
            this.contentExtra = contentExtra;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the ten strings in declaration order; the Parcel constructor below must read them
         * back in the same order, or values land in the wrong fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.bandwidth);
            dest.writeString(this.expire);
            dest.writeString(this.level);
            dest.writeString(this.levelExpire);
            dest.writeString(this.reset);
            dest.writeString(this.resetValue);
            dest.writeString(this.resetExpire);
            dest.writeString(this.speedLimited);
            dest.writeString(this.connector);
            dest.writeString(this.contentExtra);
        }

        public Content() {
        }

        /**
         * Mirrors writeToParcel: bandwidth first, contentExtra last.
         */
        protected Content(Parcel in) {
            this.bandwidth = in.readString();
            this.expire = in.readString();
            this.level = in.readString();
            this.levelExpire = in.readString();
            this.reset = in.readString();
            this.resetValue = in.readString();
            this.resetExpire = in.readString();
            this.speedLimited = in.readString();
            this.connector = in.readString();
            this.contentExtra = in.readString();
        }

        public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
            @Override
            public Content createFromParcel(Parcel source) {
                return new Content(source);
            }

            @Override
            public Content[] newArray(int size) {
                return new Content[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the read order in Plan(Parcel); a field added here needs a read at the same
     * position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeInt(autoRenew);
        dest.writeInt(autoResetBandwidth);
        dest.writeInt(status);
        dest.writeString(contentJson);
        // Nested write of Content with the same flags; content may be null here.
        dest.writeParcelable(content, flags);
    }
}
