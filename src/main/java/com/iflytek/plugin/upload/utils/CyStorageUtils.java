/*
 * Helpers for request signing: an absolute expiry timestamp, the scheme-and-authority part of a
 * URL, a sorted key=value string, and an HMAC-SHA1 token in URL-safe Base64; objectToMap turns an
 * object's declared fields into a map.
 */
package com.iflytek.plugin.upload.utils;

import android.util.Base64;

import com.iflytek.logger.UnicLog;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CyStorageUtils {
	private static final String TAG = CyStorageUtils.class.getSimpleName();
	public static final int DEFAULT_EXPIRES_DURATION = 10*60;


	/**
	 * 计算token过期时间
	 */
	public static long getExpires(int second) {
		// Result is the current time plus second seconds in epoch milliseconds; with 600, a call
		// at 1,000,000 ms returns 1,600,000.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.SECOND, second);
		return calendar.getTimeInMillis();
	}

	/**
	 * 获取URL里的Origin
	 */
	public static String getOrigin(String url) {
		String origin = null;
		try {
			URI uri = new URI(url);
			origin = uri.getScheme() + "://" + uri.getAuthority();
		} catch (URISyntaxException e) {
			UnicLog.e(TAG, e.getMessage());
		}
		return origin;
	}

	/**
	 * 通过Map拼接出字符串参数
	 */
	public static String getSortParametersValue(Map<String, Object> map) {
		// 拼接结果
		StringBuilder sb = new StringBuilder();
		// 对TreeMap型参数进行排序
		Map<String, Object> sortedParams = new TreeMap<String, Object>(new MapKeyComparator());
		// Sorting by plain String.compareTo puts uppercase before lowercase, e.g. Zeta before
		// alpha.
		sortedParams.putAll(map);

		// 循环TreeMap型参数，获取排序之后的key值，然后通过key获取对应的value值
		Set<String> keys = sortedParams.keySet();
		int count = 0;
		for (String key : keys) {
			count++;
			Object value = sortedParams.get(key);
			// 存放value值
			sb.append(String.format("%s=%s", key, value));
			// The counter adds & between pairs but not after the last, e.g. {b=2, a=1} becomes
			// a=1&b=2.
			if (count != sortedParams.size()) {
				sb.append("&");
			}
		}
		return sb.toString();
	}

	private static class MapKeyComparator implements Comparator<String> {
		@Override
		public int compare(String key1, String key2) {
			// 按参数名ASCII码从小到大排序（字典序）,直接用String比较
			return key1.compareTo(key2);
		}
	}

	/**
	 * 获取Java Object的字段Map
	 */
	public static Map<String, Object> objectToMap(Object obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		Class<?> clazz = obj.getClass();
		System.out.println(clazz);
		// Only fields declared on the runtime class itself, static ones included, are read;
		// inherited fields are not.
		for (Field field : clazz.getDeclaredFields()) {
			field.setAccessible(true);
			String fieldName = field.getName();
			try {
				Object value = field.get(obj);
				map.put(fieldName, value);
			} catch (IllegalAccessException e) {
				UnicLog.e(TAG, e.getMessage());
			}
		}
		return map;
	}

	/**
	 * 创建HmacSHA1签名并以URL安全的base64编码的token
	 */
	public static String create(String data, Object secretKey) {
		String result = null;
		Charset charset = UTF8;
		try {
			// Key bytes are the UTF-8 form of secretKey.toString().
			SecretKeySpec signingKey = new SecretKeySpec(secretKey.toString().getBytes(charset), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			mac.update(data.getBytes(charset));
			byte[] rawHmac = mac.doFinal();
			// URL_SAFE uses - and _ in place of + and /, and NO_WRAP omits line breaks, giving a
			// single-line token; on a crypto error null is returned.
			result = Base64.encodeToString(rawHmac, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			UnicLog.e(TAG, e.getMessage());
		}
		return result;
	}

	/**
	 * Set during class initialization, so it is ready before create runs even though it is
	 * declared last.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
}
