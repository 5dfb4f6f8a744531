/*
 * One set of search results: three counts plus the array of titles.
 */
package com.dortatix.tzx.data;

import java.io.Serializable;

public class TitleInfos implements Serializable{

	public int nReturned;
	public int nResults;
	public int nPages;
	
	public TitleInfo titles[];
	
}
