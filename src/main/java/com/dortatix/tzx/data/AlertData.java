/*
 * Settings for one alert, filled field by field and passed to DialogBuilder.createDialog; unset
 * fields stay null, zero or empty.
 */
package com.dortatix.tzx.data;

import android.content.Context;

import java.lang.reflect.Method;

public class AlertData {
		public Context context = null;
		public int nRessource = 0;
		public int nType = 0;
		public String szTitle = "";
		public String szMessage = "";
		public String szPositiveBtnTxt = "";
		public String szNegativeBtnTxt = "";
		public Method positiveCallBack = null;
		public Method negativeCallBack = null;
}
