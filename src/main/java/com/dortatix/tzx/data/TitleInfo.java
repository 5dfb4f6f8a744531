/*
 * One search result. The activity shows its name, year, publisher, type and imageBitmap, and uses
 * szID to request details.
 */
package com.dortatix.tzx.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class TitleInfo implements Serializable{

	public String szInlayURL;
	public String szLanguage;
	public String szName;
	public String szPublisher;
	public String szID;
	public String szPictureURL;
	public String szRating;
	public String szType;
	public String szYear;
	
	public byte[] imageByte = null;
	public Bitmap imageBitmap = null;
}
