/*
 * One downloadable file of a title; szLink is the address fetched when its row is picked.
 */
package com.dortatix.tzx.data;

import java.io.Serializable;

public class TitleDownload implements Serializable {

	public String szYear;
	public String szProtectionScheme;
	public String szOrigin;
	public String szType;
	public String szSize;
	public String szLink;
	
}
