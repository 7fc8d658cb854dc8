/*
 * Maps the device manufacturer reported by Build.MANUFACTURER to one of ten fixed display names,
 * and returns an empty string when it is not one of them.
 */
package com.lj.ljshell.system;

import android.os.Build;

import java.util.Locale;

public class SystemParam
{
	final public static  String MANUFACTURE_HUAWEI = "HuaWei";
	final public static  String MANUFACTURE_VIVO = "Vivo";
	final public static  String MANUFACTURE_OPPO = "Oppo";
	final public static  String MANUFACTURE_COOLPAD = "CoolPad";
	final public static  String MANUFACTURE_MEIZU = "MeiZu";
	final public static  String MANUFACTURE_XIAOMI = "XiaoMi";
	final public static  String MANUFACTURE_SONY = "Sony";
	final public static  String MANUFACTURE_LG = "LG";
	final public static  String MANUFACTURE_SAMSUNG = "SamSung";
	final public static  String MANUFACTURE_RAMOS = "RamOS";

	public String getManufacture()
	{
		String strRet = "";
		// Upper-casing with Locale.ROOT keeps the match independent of the device language, so
		// locale-specific case rules cannot break it. The check is therefore case-insensitive:
		// "huawei" and "HuaWei" both match.
		switch (Build.MANUFACTURER.toUpperCase(Locale.ROOT))
		{
		case "HUAWEI":
			strRet = SystemParam.MANUFACTURE_HUAWEI; 
			break;

		case "VIVO":
			strRet = SystemParam.MANUFACTURE_VIVO; 
			break;
			
		case "OPPO":
			strRet = SystemParam.MANUFACTURE_OPPO; 
			break;
			
		case "COOLPAD":
			strRet = SystemParam.MANUFACTURE_COOLPAD; 
			break;
			
		case "MEIZU":
			strRet = SystemParam.MANUFACTURE_MEIZU; 
			break;

		case "XIAOMI":
			strRet = SystemParam.MANUFACTURE_XIAOMI; 
			break;
			
		case "SONY":
			strRet = SystemParam.MANUFACTURE_SONY; 
			break;

		case "LG":
			strRet = SystemParam.MANUFACTURE_LG; 
			break;
			
		case  "SAMSUNG":
			strRet = SystemParam.MANUFACTURE_SAMSUNG; 
			break;

		case "RAMOS":
			strRet = SystemParam.MANUFACTURE_RAMOS; 
			break;
				
		// An unknown manufacturer leaves strRet as "".
		default:
			break;
		}
		
		
		return strRet;
	}
	

}
