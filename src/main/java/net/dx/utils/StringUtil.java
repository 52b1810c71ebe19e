package net.dx.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 功能：字符处理工具类
 * 1.格式化字符串
 * 2.移动手机号码校验
 */
public class StringUtil {

	public static final String TAG = StringUtil.class.getSimpleName();

	/**
	 * 格式化文件大小(1长整型==1字节)
	 * @param size 文件字节长度
	 * @return String 长度描述
	 */
	public static String formatBytes(long size) {
		// Thresholds are binary, 1024 B = 1 KB. Example: 1536 gives "1.50KB" and 1023 gives
		// "1023B". Negative sizes fall to the byte branch. Locale.getDefault() may make the
		// decimal separator a comma.
		if (size >= 1024*1024*1024) {
			return String.format(Locale.getDefault(), "%.2fGB", size/(1024f*1024*1024));
		} else if (size >= 1024*1024) {
			return String.format(Locale.getDefault(), "%.2fMB", size/(1024f*1024));
		} else if (size >= 1024) {
			return String.format(Locale.getDefault(), "%.2fKB", size/(1024f));
		} else {
			return String.format(Locale.getDefault(), "%dB", size);
		}
	}

	/**
	 * Same thresholds as formatBytes with one decimal: 1536 gives "1.5KB".
	 */
	public static String formatBytesOneDecimal(long size) {
		if (size >= 1024*1024*1024) {
			return String.format(Locale.getDefault(), "%.1fGB", size/(1024f*1024*1024));
		} else if (size >= 1024*1024) {
			return String.format(Locale.getDefault(), "%.1fMB", size/(1024f*1024));
		} else if (size >= 1024) {
			return String.format(Locale.getDefault(), "%.1fKB", size/(1024f));
		} else {
			return String.format(Locale.getDefault(), "%dB", size);
		}
	}

	/**
	 * Returns {number, unit} so they can be shown apart. Example: 1536 gives {"1.50", "KB"}.
	 */
	public static String[] splitBytes(long size) {
		if (size >= 1024*1024*1024) {
			return new String[]{String.format(Locale.getDefault(), "%.2f", size/(1024f*1024*1024)), "GB"};
		} else if (size >= 1024*1024) {
			return new String[]{String.format(Locale.getDefault(), "%.2f", size/(1024f*1024)), "MB"};
		} else if (size >= 1024) {
			return new String[]{String.format(Locale.getDefault(), "%.2f", size/(1024f)), "KB"};
		} else {
			return new String[]{String.format(Locale.getDefault(), "%d", size), "B"};
		}
	}

	/**
	 * 空字符串处理（去除null，空格，去除两端空格）
	 * @param aStr 指定字符
	 * @return String 替换后字符
	 */
	public static String trimToEmpty(String aStr) {
		// The literal text "null", with or without surrounding spaces, also becomes empty.
		if (aStr==null || "null".equals(aStr.trim())) {
			aStr = "";
		}
		return aStr.trim();
	}

	/**
	 * 字符串数组获取指定值索引
	 * @param defaultIndex 默认索引
	 * @param aStr 指定字符
	 * @param strArray 字符数组
	 * @return 索引,未找到时返回默认索引
	 */
	public static int indexOfString(int defaultIndex, String aStr, String[] strArray) {
		int i = 0;
		for (i = 0; i < strArray.length; i++) {
			// aStr must not be null. The first match wins and is logged at error level.
			if (aStr.equals(strArray[i])) {
				LogUtil.e(TAG, "getStringArrayIndex()i="+i+","+aStr);
				return i;
			}
		}
		return defaultIndex;
	}

	/**
	 * 判断字符串是否为空
	 * @param str 指定字符
	 * @return boolean true 空字符(全部是空格或长度为零为空)
	 */
	public static boolean isBlank(String str) {
		// trim() drops every char up to U+0020, so tabs and newlines count as blank.
		if (str==null || str.trim().length()==0) {
			return true;
		}
		return false;
	}

	/**
	 * 移动电话校验，电话号码是否符合规则(以13、15、18号段开头的11位号码)
	 * @param phoneNumber 待校验的电话号码
	 * @return boolean true 符合规则
	 */
	public static Boolean isMobileNumber(String phoneNumber) {
		Boolean isNumber = false;
		//判断电话号码格式是否正确
		if (!StringUtil.isBlank(phoneNumber)) {
			try {
				// Eleven digits in total: 13 plus any digit, 15 plus any digit but 4, or 18 plus 0
				// or 5-9, then eight more. Blank input returns false, never null.
				Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[05-9]))\\d{8}$");
				Matcher m = p.matcher(phoneNumber);
				isNumber = m.matches();
			} catch (Exception e) {
				LogUtil.logException(e);
			}
		}
		return isNumber;
	}

	/**
	 * 验证昵称是否合理格式，非法返回提示语
	 *
	 * @param nickname 待验证昵称
	 * @return String 错误提示信息，空表示昵称合法
	 */
	public static String validateNickname(String nickname) {
		String tipMsg = "";
		int nicknameLen = 0;
		if (TextUtils.isEmpty(nickname)) {
			tipMsg = "昵称不能为空！";
		} else {
			//验证中文、字母、数字、下划线
			nicknameLen = getStringLength(nickname);
			if (nicknameLen == 0) {
				tipMsg = "昵称不能为空！";
			} else if (nicknameLen > 8) {
				tipMsg = "昵称最长支持4个汉字或8个字符(字母、数字、下划线)";
			} else if (!nickname.matches("^[\u4e00-\u9fa5A-Za-z0-9_]+$")) {
				tipMsg = "昵称不能包含特殊字符(除汉字、字母、数字、下划线外均为特殊字符)";
			}
			LogUtil.e(TAG, "[" + nickname + "]" + ((TextUtils.isEmpty(tipMsg)) ? "是合理昵称" : tipMsg));
		}
		return tipMsg;
	}

	/**
	 * 检验字符串是否全由字母和数字组成
	 * @param sourceStr 指定字符串
	 * @return boolean true 字母和数字组成
	 */
	public static Boolean isAlphanumeric(String sourceStr) {
		Boolean legal = false;
		// Null throws. Empty returns false because + needs at least one char.
		if (sourceStr.matches("^[A-Za-z0-9]+$")) {
			legal = true;
		}
		return legal;
	}

	/**
	 * 判断字符串是否全由数字组成
	 * @param sourceStr 指定字符串
	 * @return boolean true 数字组成
	 */
	public static Boolean isDigits(String sourceStr) {
		Boolean legal = false;
		if (!TextUtils.isEmpty(sourceStr) && sourceStr.matches("^[0-9]+$")) {
			legal = true;
		}
		return legal;
	}

	/**
	 * 检验是否合理邮箱地址
	 * @param inputStr 指定字符串
	 * @return boolean true 合理格式
	 */
	public static Boolean isEmail(String inputStr) {
		Boolean isMail = false;
		// A null input throws.
		if (inputStr.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {  
			isMail = true;
		} 
		return isMail; 
	}

	/**
	 * 判断是否是中文名称
	 * @param sourceStr 指定字符串
	 * @return boolean true 中文名称
	 */
	public static Boolean isChineseName(String sourceStr) {
		//参数校验
		Boolean legal = false;
		if (TextUtils.isEmpty(sourceStr)) {
			legal = false;
		} else if (sourceStr.trim().matches("^[一-龥]{2,4}$")) {
			legal = true;
		} 
		return legal;
	}

	/**
	 * 判断字符串是否全是中文
	 * @param str 指定字符串
	 * @return boolean true 全是中文
	 */
	public static Boolean isAllChinese(String str) {
		// Null or blank input returns true.
		Boolean legal = true;
		//参数校验
		if (!StringUtil.isBlank(str)) {
			for (int i=0; i<str.length(); i++) {
				// [Α-￥] spans U+0391 to U+FFE5. It covers Greek, Cyrillic and full-width forms as
				// well as Han. Each char is tested alone, so a surrogate pair is tested as two
				// halves.
				if (!str.substring(i, i+1).matches("[Α-￥]")) {
					legal = false;
				}
			}
		}
		return legal;
	}

	/**
	 * 验证字符串是否包含中文
	 * @param str 指定字符串
	 * @return boolean true 包含中文
	 */
	public static Boolean containsChinese(String str) {
		//参数校验
		Boolean legal = false;
		// Null or blank input returns false.
		if (!StringUtil.isBlank(str)) {
			for (int i=0; i<str.length(); i++) {
				if (str.substring(i, i+1).matches("[Α-￥]")) {
					legal = true;
				}
			}
		}
		return legal;
	}

	/**
	 * 返回身份证校验文本(15位规则、18位规则与地区列表依次拼接)
	 * @param region 未使用
	 * @return String 身份证规则
	 */
	public static String getIdCardRegex(String region) {
		String fifteenBit = "^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$";
		String eighteenBit = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X)$";
		String regionRegExp = "11北京;12天津;13河北;14山西;15内蒙古;21辽宁;22吉林;23黑龙江;31上海;32江苏;33浙江;34安徽;35福建;36江西;37山东;"
				+"41河南;42湖北;43湖南;44广东;45广西;46海南;50重庆;51四川;52贵州;53云南;54西藏;61陕西;62甘肃;63青海;64宁夏;65新疆;71台湾;81香港;82澳门;91国外";
		return fifteenBit + eighteenBit + regionRegExp;
	}

	/**
	 * 计算字符串字长，中文字符算为2个字节，其它字符算为1个字节
	 * @param str 指定字符串
	 * @return int 字符串字长
	 */
	public static int getStringLength(String str) {
		int legalLen = 0;
		//参数校验
		if (!StringUtil.isBlank(str)) {
			// Blank input returns 0 even though spaces count 1 otherwise: "a b" is 3, "  " is 0.
			// Chars in the range used by isAllChinese count 2.
			for (int i=0; i<str.length(); i++) {
				if (str.substring(i, i+1).matches("[Α-￥]")) {
					legalLen += 2;
				} else {
					legalLen += 1;
				}
			}
		}
		return legalLen;
	}

	/**
	 * 读取流转换为字符串
	 * @param inputStream 输入流
	 * @return String 读取字符串
	 */
	public static String readStream(InputStream inputStream) {
		// No charset is given, so the platform default decodes the bytes.
		BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder strBuff = new StringBuilder();
		try {
			String tempLine ;
			// readLine() strips \n, \r\n and \r alike, so every line ends in \n here. Example:
			// "a\r\nb" becomes "a\nb".
			while ((tempLine = buffer.readLine()) != null) {
				strBuff.append(tempLine + "\n");
			}
			//去除末尾的换行符
			if (strBuff.indexOf("\n")!=-1 && strBuff.lastIndexOf("\n")==(strBuff.length()-1)) {
				strBuff.delete(strBuff.lastIndexOf("\n"), strBuff.lastIndexOf("\n") + 1);
			}
		} catch (IOException e) {
			LogUtil.logException(e);
		} finally {
			try {
				// The stream is always closed, even after a read error. Text read before the error
				// is still returned.
				inputStream.close();
			} catch (IOException e) {
				LogUtil.logException(e);
			}
		} 
		return strBuff.toString();
	}

	/**
	 * 分段补零 8:3:35 --> 08:03:35
	 * @param dateTime 以空格分隔的字符串
	 * @return String 补零后的字符串
	 */
	public static String padDateTimeGroups(String dateTime) {
		String retStr = null;
		StringBuilder strBuild = new StringBuilder();
		try {
			// Null or blank input gives null, not an empty string.
			if (StringUtil.isBlank(dateTime)) {
				return retStr;
			}
			// Tokens with "-" are appended with no separator before them. Tokens with ":" get a
			// leading space, and tokens with neither are dropped. Example: "2015-8-3 8:3:35" gives
			// "2015-08-03 08:03:35", while "8:3:35" alone gives " 08:03:35".
			String[] sourceArray = dateTime.split(" ");
			if (sourceArray.length>0) {
				String[] groups;
				for (String part : sourceArray) {
					if (part.indexOf("-")!=-1) {
						//按"-"分段补零
						groups = part.split("-");
						for (int i=0; i<groups.length; i++) {
							strBuild.append(StringUtil.padLeadingZero(groups[i]));
							if (i<groups.length-1) {
								strBuild.append("-");
							}
						}
					} else if (part.indexOf(":")!=-1) {
						//按":"分段补零
						strBuild.append(" ");
						groups = part.split(":");
						for (int i=0; i<groups.length; i++) {
							strBuild.append(StringUtil.padLeadingZero(groups[i]));
							if (i<groups.length-1) {
								strBuild.append(":");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e);
			return retStr;
		}
		retStr = strBuild.toString();
		return retStr;
	}

	/**
	 * 单个数字补0 3-->03
	 * @param intStr 数字字符
	 * @return String 补零后的字符串
	 */
	public static String padLeadingZero(String intStr) {
		try {
			// Empty input gives "0". Two or more chars are kept as is, so "123" stays "123".
			if (intStr.length()<=1) {
				intStr = "0" + intStr;
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		return intStr;
	}

	/**
	 * IP地址转换为长整型
	 * @param ipAddress 待转换IP地址
	 * @return long 转长整型IP值
	 */
	public static long ipToLong(String ipAddress) {
		String[] ipAddrArray = ipAddress.replace(".",",").split(",");
		long a = (Long.valueOf(ipAddrArray[0]) << 24);
		long b = (Long.valueOf(ipAddrArray[1]) << 16);
		long c = (Long.valueOf(ipAddrArray[2]) << 8);
		long d = (Long.valueOf(ipAddrArray[3]));
		return (a|b|c|d);
	}

	/**
	 * 长整型转换为IPv4地址(低8位在前)
	 * @param ipValue 待转换数值
	 * @return String 转字符串IP值
	 */
	public static String longToIp(long ipValue) {
		final int mask = 0xFF;					//低8位掩码
		StringBuilder ipAddrString = new StringBuilder();
		ipAddrString.append(ipValue&mask).append(".");			//最低8位数值
		ipAddrString.append((ipValue>>8)&mask).append(".");
		ipAddrString.append((ipValue>>16)&mask).append(".");
		ipAddrString.append((ipValue>>24)&mask);		//最高8位数值
		return ipAddrString.toString();
	}

	/**
	 * 去除冒号 12:34:56:78:9a:bc -->  123456789abc
	 * @param macAddress MAC地址
	 * @return String 去除冒号的MAC
	 */
	public static String removeColons(String macAddress) {
		String retString = "";
		if (!TextUtils.isEmpty(macAddress)) {
			retString = macAddress.replaceAll(":", "");
		}
		return retString;
	}

	/**
	 * MAC地址格式化(加冒号)
	 * @param realmac 12位十六进制MAC字符串
	 * @return MAC地址
	 */
	public static String formatMacAddress(String realmac) {
		String result = "";
		if (!TextUtils.isEmpty(realmac)) {
			result = "";
			// Needs at least 12 chars, otherwise substring throws. Chars after the 12th are
			// ignored.
			result += realmac.substring(0, 2)+":";
			result += realmac.substring(2, 4)+":";
			result += realmac.substring(4, 6)+":";
			result += realmac.substring(6, 8)+":";
			result += realmac.substring(8, 10)+":";
			result += realmac.substring(10, 12);
		}
		return result;
	}

	/**
	 * 字符串列表转换为逗号分隔的字符串(每项后跟逗号)
	 *
	 * @param strList 字符串列表
	 * @return String 逗号分隔的字符串
	 */
	public static String joinWithComma(List<String> strList) {
		String convertString = "";
		// Every item gets a trailing comma: ["a","b"] gives "a,b,". An empty list gives "".
		for (String tempString : strList) {
			convertString += tempString;
			convertString += ",";
		}
		return convertString;
	}

	/**
	 * 逗号分隔的字符串转换为字符串列表
	 *
	 * @param convertString 逗号分隔的字符串
	 * @return List<String> 字符串列表(不含空项)
	 */
	public static List<String> splitByComma(String convertString) {
		List<String> strList = new ArrayList<String>();
		for (String tempString : convertString.split(",")) {
			// Empty items are dropped, so the trailing comma from joinWithComma adds no entry. An
			// item that contained a comma comes back split.
			if (tempString.length() > 0) {
				strList.add(tempString);
			}
		}
		return strList;
	}

	/**
	 * 格式化数量(小于千,千,万),1位小数
	 * @param count 数量
	 * @param eng true:千显示为k,万显示为w
	 * @return String 描述
	 */
	public static String formatCount(int count, boolean eng) {
		String desStr = "";
		// Example: 1500 gives "1.5k" and 12345 gives "1.2w". Below 1000, including negatives, the
		// plain number is printed. "#.0" rounds half-even and always keeps one decimal, so 1000
		// gives "1.0k" and 9999 gives "10.0k".
		if (count >= 1000 && count < 10000) {
			double result = count/Double.valueOf(1000);
			desStr = new DecimalFormat("#.0").format(result);
			desStr += eng ? "k" : "千";
		} else if (count >= 10000 && count < 100000) {
			double result = count/Double.valueOf(10000);
			desStr = new DecimalFormat("#.0").format(result);
			desStr += eng ? "w" : "万";
		} else if (count >= 100000) {
			double result = count/Double.valueOf(10000);
			desStr = new DecimalFormat("#.0").format(result);
			desStr += eng ? "w" : "万";
		} else {
			desStr = count + "";
		}
		return desStr;
	}

	/**
	 * 判断字符串是否只由中文、字母、数字、"-"、"_"和空白组成
	 * @param name 指定字符串
	 * @return boolean true 合法
	 */
	public boolean isValidName(String name) {  
		// replaceAll strips every run the pattern matches, and the pattern can match a single char
		// of any allowed class. The classes may therefore appear in any order, and an empty string
		// is valid.
		String    regExp               = "[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*";
		Pattern   p   =   Pattern.compile(regExp);  
		Matcher   m   =   p.matcher(name);  
		return  m.replaceAll("").length() == 0;  
	}  

	/**
	 * 查看字符串中相同字符串重复次数
	 * @param source 源字符串
	 * @param find 查找字符串
	 * @return int 相同字符串次数
	 */
	public static int countOccurrences(String source, String find) {
		int fromIndex = -1;
		int count = 0;
		// An empty find string occurs nowhere: indexOf would match it at the end forever.
		if (find.length() == 0) {
			return count;
		}
		// indexOf treats -1 as 0. Stepping by one counts overlaps: "aaa" with "aa" gives 2.
		while ((fromIndex = source.indexOf(find, fromIndex)) > -1) {
			fromIndex++;
			count++;
		}
		return count;
	}

	/**
	 * 计算消息摘要的16进制编码
	 * @param source 待求源
	 * @return String 求得摘要
	 */
	public static String md5Hex(byte[] source) {
		String s = null;
		char hexDigits[] = {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e','f'     
		};		  
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(source);
			// MD5 的计算结果是一个 128 位的长整数，用字节表示就是 16 个字节
			byte tmp[] = md.digest();
			// 每个字节用 16 进制表示的话，使用两个字符，所以表示成 16 进制需要 32 个字符
			char str[] = new char[16 * 2];
			// 表示转换结果中对应的字符位置
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = tmp[i];
				// 取字节中高 4 位的数字转换
				// >>>为逻辑右移
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				// 取字节中低 4 位的数字转换
				str[k++] = hexDigits[byte0 & 0xf];
			}
			// 转换后的结果转换为字符串
			s = new String(str);
		} catch (Exception e) {
			// On failure null is returned, not an empty string.
			LogUtil.logException(e);
		}
		return s;
	}

}
