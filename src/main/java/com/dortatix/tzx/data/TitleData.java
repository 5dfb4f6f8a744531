/*
 * Title details sent in a message Bundle, including the downloads that the activity lists.
 */
package com.dortatix.tzx.data;

import java.io.Serializable;

public class TitleData implements Serializable{

	public String szAuthor;
	public String szAvailability;
	public String szMachineType;
	
	public TitleDownload[] downloads;
}
