package com.zalvolor.miai.pojo;

import android.graphics.Bitmap;

/**
 * One response card: what was asked, the reply, the avatar resource and the optional rating and
 * place images. url is the article link of a headline card.
 */
public class MiAIDataItem {
    public String id;
    public String request;
    public String type;
    public String response;
    public int photoId;
    public Bitmap ratingImage;
    public Bitmap placePhoto;
    public String url = "";

    public MiAIDataItem(String id, String request, String type, String response, int photoId,
                        Bitmap ratingImage, Bitmap placePhoto) {
        this.id = id;
        this.request = request;
        this.type = type;
        this.response = response;
        this.photoId = photoId;
        this.ratingImage = ratingImage;
        this.placePhoto = placePhoto;
    }

    public MiAIDataItem(String id, String request, String type, String response, int photoId,
                        Bitmap ratingImage, Bitmap placePhoto, String url) {
        this(id, request, type, response, photoId, ratingImage, placePhoto);
        this.url = url;
    }
}
