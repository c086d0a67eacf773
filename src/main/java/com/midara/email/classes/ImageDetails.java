/*
 * Read-only holder pairing an image URL with two text strings and a JSONObject. The constructor
 * stores all four as given, and each getter returns its field unchanged.
 */
package com.midara.email.classes;

import org.json.JSONObject;

public class ImageDetails {
	private String imageUrl;
	private String text;
	private String detail;
	private JSONObject objImage;
    
    public ImageDetails(String imageUrl, String txt, String detail, JSONObject objImage) { 
    	this.imageUrl = imageUrl; 
        this.text = txt;
        this.detail = detail;
        this.objImage = objImage;
    }
    
    public String getImageUrl() { 
    	return imageUrl; 
    } 
    
    public String getText() { 
    	return text; 
    }
    
    public String getDetail() { 
    	return detail; 
    }
    
    public JSONObject getImageObject() { 
    	return objImage; 
    } 
}
