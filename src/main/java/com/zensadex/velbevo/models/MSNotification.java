/*
 * Holds the content of one notification: an id, a card number and card URL, a title and body, an
 * OK and a cancel button (each a label plus an action string), media URLs, a default icon and a
 * content type. The values are reached only through plain getters and setters. It declares
 * Parcelable, and its CREATOR builds instances through the Parcel constructor.
 */
package com.zensadex.velbevo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MSNotification implements Parcelable {
    private int id;
    private int card;
    /**
     * Not a constructor argument; it is set only through setCardUrl and stays null otherwise.
     */
    private String card_url;
    private String title;
    private String body;
    private String ok_label;
    private String ok_action;
    private String cancel_label;
    private String cancel_action;
    /**
     * Kept as a single String rather than a list, exactly as it is passed in.
     */
    private String media_urls;
    private String default_icon;
    private String content_type;

    /**
     * Leaves every field at its default, ints 0 and Strings null, for the setters to fill.
     */
    public MSNotification() {
    }

    /**
     * Assigns every field except card_url, in argument order. Most arguments are Strings, so
     * passing two of them in swapped order still compiles and silently mixes up labels, actions or
     * URLs.
     */
    public MSNotification(int id, int card, String title, String body, String ok_label,
                          String ok_action, String cancel_label, String cancel_action,
                          String media_urls, String default_icon, String content_type) {
        this.id = id;
        this.card = card;
        this.title = title;
        this.body = body;
        this.ok_label = ok_label;
        this.ok_action = ok_action;
        this.cancel_label = cancel_label;
        this.cancel_action = cancel_action;
        this.media_urls = media_urls;
        this.default_icon = default_icon;
        this.content_type = content_type;
    }

    protected MSNotification(Parcel in) {
    }

    /**
     * createFromParcel hands the Parcel to the protected constructor; newArray only allocates an
     * array whose slots are all null.
     */
    public static final Creator<MSNotification> CREATOR = new Creator<MSNotification>() {
        @Override
        public MSNotification createFromParcel(Parcel in) {
            return new MSNotification(in);
        }

        @Override
        public MSNotification[] newArray(int size) {
            return new MSNotification[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCard() {
        return card;
    }

    public String getCardUrl() {
        return card_url;
    }

    public void setCard(int card) {
        this.card = card;
    }

    public void setCardUrl(String card_url) {
        this.card_url = card_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getOk_label() {
        return ok_label;
    }

    public void setOk_label(String ok_label) {
        this.ok_label = ok_label;
    }

    public String getOk_action() {
        return ok_action;
    }

    public void setOk_action(String ok_action) {
        this.ok_action = ok_action;
    }

    public String getCancel_label() {
        return cancel_label;
    }

    public void setCancel_label(String cancel_label) {
        this.cancel_label = cancel_label;
    }

    public String getCancel_action() {
        return cancel_action;
    }

    public void setCancel_action(String cancel_action) {
        this.cancel_action = cancel_action;
    }

    public String getMedia_urls() {
        return media_urls;
    }

    public void setMedia_urls(String media_urls) {
        this.media_urls = media_urls;
    }

    public String getDefault_icon() {
        return default_icon;
    }

    public void setDefault_icon(String default_icon) {
        this.default_icon = default_icon;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
