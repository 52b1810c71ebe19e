/*
 * Stateless static helpers that format sizes, counts, times, version names and network addresses,
 * and that validate user text such as phone numbers, nicknames, email addresses and Chinese names.
 * Most checks are regular expressions. The Chinese-character tests share the range U+0391 to
 * U+FFE5. getDisplayLength counts each character in that range as two columns, and checkNickname
 * uses that count for its length limit. Size and count formatting follow the default locale.
 * Several methods log through LogUtil and swallow exceptions, returning null, false or a partial
 * result instead.
 */
package net.dx.utils.lib;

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

import net.dx.utils.LogUtil;
public class StringUtils {

	public static final String TAG = StringUtils.class.getSimpleName();

	/**
	 * 格式化文件的尺寸
	 * 
	 * @param size
	 * @return 格式化后的字符串（如126.31MB)
	 */
	public static String formatFileSizeTwoDecimals(long size) {
		String unit = null;

		// Thresholds are powers of 1024. For example, 132,448,000 bytes is at least 1048576, so it
		// gives "126.31MB". The default locale may print a comma as the decimal separator.
		// Negative sizes fall through to the "%dB" branch.
		if (size >= 1073741824) {
			unit = String.format(Locale.getDefault(), "%.2fGB",
					size / (float) 1073741824);
		} else if (size >= 1048576) {
			unit = String.format(Locale.getDefault(), "%.2fMB", size
					/ (float) 1048576);
		} else if (size >= 1024) {
			unit = String.format(Locale.getDefault(), "%.2fKB", size
					/ (float) 1024);
		} else {
			unit = String.format(Locale.getDefault(), "%dB", size);
		}

		return unit;
	}

	public static String formatFileSizeOneDecimal(long size) {
		String unit = null;
		// Same thresholds as the two-decimal version, with one digit after the point, e.g. 1536
		// gives "1.5KB".
		if (size >= 1073741824) {
			unit = String.format(Locale.getDefault(), "%.1fGB",
					size / (float) 1073741824);
		} else if (size >= 1048576) {
			unit = String.format(Locale.getDefault(), "%.1fMB", size
					/ (float) 1048576);
		} else if (size >= 1024) {
			unit = String.format(Locale.getDefault(), "%.1fKB", size
					/ (float) 1024);
		} else {
			unit = String.format(Locale.getDefault(), "%dB", size);
		}

		return unit;
	}

	/**
	 * Returns two elements, the number and its unit, e.g. 1536 gives {"1.50", "KB"}, so callers
	 * can style them separately.
	 */
	public static String[] splitFileSize(long size) {
		String unit[] = null;
		if (size >= 1073741824) {
			String total = String.format(Locale.getDefault(), "%.2f", size
					/ (float) 1073741824);
			unit = new String[] { total, "GB" };
		} else if (size >= 1048576) {
			String total = String.format(Locale.getDefault(), "%.2f", size
					/ (float) 1048576);
			unit = new String[] { total, "MB" };
		} else if (size >= 1024) {
			String total = String.format(Locale.getDefault(), "%.2f", size
					/ (float) 1024);
			unit = new String[] { total, "KB" };
		} else {
			String total = String.format(Locale.getDefault(), "%d", size);
			unit = new String[] { total, "B" };
		}

		return unit;
	}

	/**
	 * 去除字符串首尾的空白符，null或"null"返回空串
	 * 
	 * @param str
	 */
	public static String trimToEmpty(String str) {
		// The "null" test runs on the trimmed text, so "  null " also gives "". Any other string
		// is returned trimmed.
		return ((str == null || "null".equals(str.trim())) ? "" : str).trim();
	}

	public static int indexOfStringArray(int defaultIntVal, String obj,
			String[] srcArray) {
		// Returns the first matching index. obj must not be null, since equals is called on it;
		// null array elements are simply skipped.
		for (int i = 0; i < srcArray.length; i++) {
			if (obj.equals(srcArray[i])) {
				LogUtil.e(TAG, "getStringArrayIndex()i=" + i + "," + obj);
				return i;
			}
		}

		return defaultIntVal;
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 判断是否是电话号码
	 * 
	 * @param telNo
	 */
	public static Boolean isPhoneNumber(String telNo) {
		Boolean bResult = false;
		if (!isBlank(telNo)) {
			try {
				// Accepts exactly 11 digits starting with 13 plus any digit, 15 plus any digit
				// except 4, or 18 plus 0 or 5-9. For example, "13800000000" matches and
				// "15400000000" does not. Blank input returns false without compiling the pattern.
				Pattern p = Pattern
						.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
				Matcher m = p.matcher(telNo);
				bResult = m.matches();
			} catch (Exception e) {
				LogUtil.logException(e);
			}
		}
		return bResult;
	}

	/**
	 * 检测用户输入的昵称是否合法. <br>
	 * 1、昵称最长支持4个汉字或8个字符(字母、数字、下划线) <br>
	 * 2、昵称不能包含特殊字符(除汉字、字母、数字、下划线外均为特殊字符)
	 * 
	 * @param str
	 *            昵称
	 * @return 返回一个异常信息描述
	 */
	public static String checkNickname(String str) {
		// An empty return value means the nickname is valid.
		String errorMsg = "";
		if (TextUtils.isEmpty(str)) {
			errorMsg = "昵称不能为空！";
		} else {
			// Chinese characters count as two, so "张三ab" measures 2+2+1+1 = 6 and passes the limit
			// of 8. Whitespace-only text measures 0 and gets the empty-nickname message.
			int dislayLen = getDisplayLength(str);
			if (dislayLen == 0) {
				errorMsg = "昵称不能为空！";
			} else if (dislayLen > 8) {
				errorMsg = "昵称最长支持4个汉字或8个字符(字母、数字、下划线)";
			} else if (!str.matches("^[\u4e00-\u9fa5A-Za-z0-9_]+$")) {
				errorMsg = "昵称不能包含特殊字符(除汉字、字母、数字、下划线外均为特殊字符)";
			}
			LogUtil.e(TAG, "[" + str + "]"
					+ (TextUtils.isEmpty(errorMsg) ? "是合理昵称" : errorMsg));
		}
		return errorMsg;
	}

	/**
	 * 判断字符串是否仅包含字母(A-Za-z)与数字(0-9)
	 * 
	 * @param str
	 */
	public static Boolean isAlphanumeric(String str) {
		Boolean bResult = false;
		// str must not be null; the empty string does not match because of the +.
		if (str.matches("^[A-Za-z0-9]+$")) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * 判断字符串是否由0-9组成
	 * 
	 * @param number
	 */
	public static Boolean isDigitsOnly(String number) {
		Boolean bResult = false;
		// Only ASCII 0-9 pass; signs, spaces and full-width digits fail.
		if (TextUtils.isEmpty(number)) {
			bResult = false;
		} else if (number.matches("^[0-9]+$")) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * 判断是否是合法的email
	 * 
	 * @param email
	 */
	public static Boolean isEmail(String email) {
		Boolean bResult = false;
		// The last domain label must have at least two letters. email must not be null. Each
		// letter or digit before the at-sign takes at most one separator before it, so a long run
		// without an at-sign fails at once.
		if (email
				.matches("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * 输入字符是否是中文名字
	 * 
	 * @param name
	 */
	public static Boolean isChineseName(String name) {
		Boolean bResult = false;
		if (TextUtils.isEmpty(name)) {
			bResult = false;
		} else if (name.trim().matches("^[\u4e00-\u9fa5]{2,4}$")) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * 判断字符串是否全部为汉字
	 * 
	 * @param str
	 *            字符串
	 */
	public static Boolean isAllChinese(String str) {
		// Blank input counts as all Chinese and returns true.
		Boolean bResult = true;
		if (isBlank(str))
			return bResult;

		for (int i = 0; i < str.length(); i++) {
			// Any character from U+0391 to U+FFE5 counts, so Greek letters and full-width forms
			// also pass. The loop keeps scanning after a mismatch, but the result stays false.
			if (!str.substring(i, i + 1).matches("[\u0391-\uFFE5]"))
				bResult = false;
		}

		return bResult;
	}

	/**
	 * 判断字符串是否包含中文
	 * 
	 * @param str
	 *            字符串
	 */
	public static Boolean containsChinese(String str) {
		Boolean bResult = false;
		if (isBlank(str))
			return bResult;

		// Uses the same character range as isAllChinese; blank input returns false.
		for (int i = 0; i < str.length(); i++) {
			if (str.substring(i, i + 1).matches("[\u0391-\uFFE5]"))
				bResult = true;
		}

		return bResult;
	}

	/**
	 * 获取身份证正则表达式与地区码拼接成的字符串
	 * 
	 * @param number
	 *            未使用
	 */
	public static String getIdCardRegex(String number) {
		StringBuilder sb = new StringBuilder();
		String regex15 = "^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$";
		String regex18 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X)$";
		String codeArea = "11北京;12天津;13河北;14山西;15内蒙古;21辽宁;22吉林;23黑龙江;31上海;32江苏;33浙江;34安徽;35福建;36江西;37山东;41河南;42湖北;43湖南;44广东;45广西;46海南;50重庆;51四川;52贵州;53云南;54西藏;61陕西;62甘肃;63青海;64宁夏;65新疆;71台湾;81香港;82澳门;91国外";
		// The 15-digit pattern, the 18-digit pattern and the area list are joined with no
		// separator. number is never read.
		sb.append(regex15).append(regex18).append(codeArea);
		return sb.toString();
	}

	/***
	 * 计算字符串在页面展示的长度，汉字按两个字母长度算
	 * 
	 * @param str
	 */
	public static int getDisplayLength(String str) {
		int dislayLen = 0;
		// Blank input, including whitespace-only text, measures 0 even though it has characters.
		if (isBlank(str)) {
			return dislayLen;
		}

		// Each character in U+0391 to U+FFE5 adds 2 and any other adds 1, e.g. "ab中" gives 4.
		for (int i = 0; i < str.length(); i++) {
			if (str.substring(i, i + 1).matches("[\u0391-\uFFE5]")) {
				dislayLen += 2;
			} else {
				dislayLen++;
			}
		}
		return dislayLen;
	}

	/***
	 * 读取流，把其转成字符串
	 * 
	 * @param inputStream
	 */
	public static String readStream(InputStream inputStream) {
		// InputStreamReader here uses the platform default charset.
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		try {
			String line;
			// readLine strips "\n" or "\r\n", so line endings come back as "\n".
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line + "\n");
			}

			// Removes only the final "\n" added by the loop, so "a\nb\n" becomes "a\nb". The
			// indexOf check skips the delete when nothing was read.
			if ((sb.indexOf("\n") != -1)
					&& (sb.lastIndexOf("\n") == sb.length() - 1)) {
				sb.delete(sb.lastIndexOf("\n"), sb.lastIndexOf("\n") + 1);
			}
		} catch (IOException e) {
			LogUtil.logException(e);
		} finally {
			try {
				// The stream is closed even after a read error, in which case the text read so far
				// is returned.
				inputStream.close();
			} catch (IOException e) {
				LogUtil.logException(e);
			}
		}
		return sb.toString();
	}

	/***
	 * 对类似于1987-09-10 15:20:01的时间字符串进行格式化.
	 * <p>
	 * 把9格式化成09,8要格式化成08,1也这样。避免显示为19870910 8:7:1
	 * 
	 * @param incomplete
	 * @return 出错或为空时返回null
	 */
	public static String formatTime(String incomplete) {
		String format = null;
		StringBuilder sb = new StringBuilder();

		try {
			if (StringUtils.isBlank(incomplete)) {
				return format;
			}
			// 切割空格
			String[] sections = incomplete.split(" ");

			// Pieces with '-' become the date and pieces with ':' become the time, e.g. "1987-9-10
			// 8:7:1" gives "1987-09-10 08:07:01". Other pieces are dropped. Time-only input starts
			// with a space.
			if (sections.length > 0) {
				for (String sec : sections) {
					if (sec.indexOf("-") != -1) {// 对年月日进行格式化
						String[] ymds = sec.split("-");
						for (int i = 0; i < ymds.length; i++) {
							sb.append(padZero(ymds[i]));
							if (i < ymds.length - 1) {
								sb.append("-");
							}
						}
					} else if (sec.indexOf(":") != -1) {// 对时分秒进行格式化
						sb.append(" ");

						String[] hms = sec.split(":");
						for (int i = 0; i < hms.length; i++) {
							sb.append(padZero(hms[i]));
							if (i < hms.length - 1) {
								sb.append(":");
							}
						}
					}
				}
			}

		} catch (Exception e) {
			LogUtil.logException(e);
			return format;
		}

		format = sb.toString();

		return format;
	}

	/***
	 * 不足两位数自动补0
	 * 
	 * @param sourceSection
	 */
	public static String padZero(String sourceSection) {
		try {
			// Values of zero or one character get a leading "0", so "" becomes "0". A null
			// argument throws inside the try and null is returned.
			if (sourceSection.length() <= 1) {
				sourceSection = "0" + sourceSection;
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		return sourceSection;
	}

	/**
	 * 把版本号转换成long型，转成一个32位的整数，每8位代表一个数解析版本号
	 * 
	 * @param versionName
	 *            如 3.2.1.10 9.3.11.117
	 */
	public static long versionToLong(String versionName) {
		long versoinCode = 0L;

		String[] versionData = versionName.replace(".", ",").split(",");
		versoinCode = (Long.valueOf(versionData[0]) << 24)
				| (Long.valueOf(versionData[1]) << 16)
				| (Long.valueOf(versionData[2]) << 8)
				| (Long.valueOf(versionData[3]));

		return versoinCode;
	}

	/***
	 * 把long型的ip地址转换成点分格式，低8位为第一段
	 * 
	 * @param longIp
	 */
	public static String longToIpAddress(long longIp) {
		StringBuilder sb = new StringBuilder();
		sb.append(longIp & 0xff).append(".");
		sb.append((longIp >> 8) & 0xff).append(".");
		sb.append((longIp >> 16) & 0xff).append(".");
		sb.append((longIp >> 24) & 0xff);

		return sb.toString();
	}

	/**
	 * 此处用于给mac地址去掉:，把带冒号的mac地址转成12位的mac地址
	 * 
	 * @param sourceMac
	 */
	public static String removeColons(String sourceMac) {
		return !TextUtils.isEmpty(sourceMac) ? sourceMac.replaceAll(":", "")
				: "";
	}

	/**
	 * mac 地址去掉：后格式化一下
	 * 
	 * @param sourceMac
	 *            mac 地址去掉：
	 */
	public static String formatMacAddress(String sourceMac) {
		String macFormat = "";
		if (!TextUtils.isEmpty(sourceMac)) {
			// Requires at least 12 characters, otherwise substring throws. Characters after the
			// twelfth are dropped, e.g. "001122AABBCC" gives "00:11:22:AA:BB:CC".
			macFormat += sourceMac.substring(0, 2) + ":";
			macFormat += sourceMac.substring(2, 4) + ":";
			macFormat += sourceMac.substring(4, 6) + ":";
			macFormat += sourceMac.substring(6, 8) + ":";
			macFormat += sourceMac.substring(8, 10) + ":";
			macFormat += sourceMac.substring(10, 12);
		}
		return macFormat;
	}

	/**
	 * 将List的字符串类型拼接起来以逗号分割的形式
	 * 
	 * @param strs
	 */
	public static String joinWithComma(List<String> strs) {
		String comma = "";
		for (String id : strs) {
			// Each item is followed by a comma, so ["a","b"] gives "a,b," and an empty list gives
			// "".
			comma += id;
			comma += ",";
		}
		return comma;
	}

	public static List<String> splitByComma(String strs) {
		List<String> ids = new ArrayList<String>();
		for (String id : strs.split(",")) {
			// Empty pieces are skipped, so "a,,b," gives ["a","b"], which lets the output of
			// joinWithComma read back cleanly.
			if (id.length() > 0)
				ids.add(id);
		}
		return ids;
	}

	/**
	 * 统计文本中某字符/子字符串出现的次数
	 * 
	 * @param text
	 *            文本
	 * @param character
	 *            字符/子字符串
	 * @return 出现的次数
	 */
	public static int countOccurrences(String text, String character) {

		int total = 0;
		int preIndex = -1;
		// The search resumes one character after each hit, so overlapping matches count: "aaa"
		// contains "aa" twice. The starting index of -1 is treated as 0 by indexOf.
		while ((preIndex = text.indexOf(character, preIndex)) > -1) {
			total++;
			preIndex++;
		}

		return total;
	}
	
	/**
	 * 较大的数字用这个方法  1000以上用"k"
	 * @param number
	 * @param isEnglishUnit
	 */
	public static String formatCount(int number, boolean isEnglishUnit) {
		String formatStr = "";
		// One decimal is kept in the default locale, e.g. 1234 gives "1.2k". Values just under
		// 10000 round up: 9999 gives "10.0k".
		if (number >= 1000 && number < 10000) {
			double formatNumber = number / Double.valueOf(1000);
			formatStr = new DecimalFormat("#.0").format(formatNumber);

			if (isEnglishUnit) {
				formatStr += "k";
			} else {
				formatStr += "千";
			}

		} else if (number >= 10000 && number < 100000) {
			// Ten-thousands use "w" or 万, e.g. 123456 gives "12.3w". Numbers below 1000, including
			// negatives, are returned as plain digits.
			double formatNumber = number / Double.valueOf(10000);
			formatStr = new DecimalFormat("#.0").format(formatNumber);
			if (isEnglishUnit) {
				formatStr += "w";
			} else {
				formatStr += "万";
			}
		} else if (number >= 100000) {
			double formatNumber = number / Double.valueOf(10000);
			formatStr = new DecimalFormat("#.0").format(formatNumber);
			if (isEnglishUnit) {
				formatStr += "w";
			} else {
				formatStr += "万";
			}
		} else {
			formatStr = number + "";
		}

		return formatStr;
	}
	
	/**
	 * 判断输入的字符串是否只包含汉字、英文、数字、下划线、横线和空白符
	 * 
	 * @param inputString
	 *            要判断的字符串
	 * 
	 * @return 如果只包含上述字符则返回true,否则返回false。
	 */

	public boolean isOnlyWordChars(String inputString) {

		// Every allowed character matches part of this all-optional pattern, so replaceAll removes
		// all of them and only disallowed characters remain. For example, "Ab_1" becomes "" and
		// gives true, while "a!" leaves "!". Empty input gives true.
		return inputString.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*",
				"").length() == 0;

	}
	
	public static String md5Hex(byte[] bytes) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.update(bytes);

			byte[] digests = msgDigest.digest();
			// MD5 always yields 16 bytes, so the result is 32 lowercase hex characters.
			char[] digestsChar = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = digests[i];
				// The byte is sign-extended to int before the shift, and & 0xf keeps only the high
				// nibble, e.g. 0xAB gives 'a' then 'b'.
				digestsChar[k++] = hexDigits[byte0 >>> 4 & 0xf];
				digestsChar[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(digestsChar);
		} catch (Exception e) {
			LogUtil.logException(e);
			return null;
		}
	}

}
