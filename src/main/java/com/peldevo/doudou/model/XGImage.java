/*
 * Parses an image's URLs and pixel size from JSON and scales its height to a given display width.
 */
package com.peldevo.doudou.model;

import com.peldevo.doudou.util.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class XGImage implements Serializable {
    private static final long serialVersionUID = -1310229843650093549L;
    
    private String previewUrl;

    private String originalUrl;
    
    private int Width;
    private int Height;

    public XGImage(JSONObject image) throws JSONException, UnsupportedEncodingException {
        // The "url" key is tried first; "originalurl" is tried only when that gives null.
        this.setOriginalUrl(encodeChineseUrl(StringUtils.getJsonString(image, "url")));
        if (this.originalUrl == null) {
            this.setOriginalUrl(encodeChineseUrl(StringUtils.getJsonString(image, "originalurl")));
        }
        this.setPreviewUrl(encodeChineseUrl(StringUtils.getJsonString(image, "prev_url")));
        // getInt throws JSONException when width or height is missing or not numeric, so the
        // constructor fails.
        this.Width = image.getInt("width");
        this.Height = image.getInt("height");
    }
    
    // Currently returns the url unchanged.
    private String encodeChineseUrl(String url) throws UnsupportedEncodingException {
        return url;
    }

    /**
     * Keeps the aspect ratio: Height 600, Width 400 and width 200 give 600/400*200 = 300.
     */
    public int getFitHeight(int width) {
        return Math.round((float)Height / (float)Width * width);
    }

    /**
     * Each URL getter falls back to the other URL when its own is null or empty, so an image with
     * only one URL serves it for both.
     */
    public String getOriginalUrl() {
        if (originalUrl == null || originalUrl.equals("")) {
            return previewUrl;
        }
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public String getPreviewUrl() {
        if (previewUrl == null || previewUrl.equals("")) {
            return originalUrl;
        }
        return previewUrl;
    }
    
    /**
     * True whenever a non-empty preview URL is present.
     */
    public boolean isGIF() {
        return previewUrl != null && !previewUrl.equals("");
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
