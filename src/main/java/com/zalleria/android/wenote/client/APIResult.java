/*
 * Integer status codes named by outcome. SUCCESS is 0 and every other code is negative, grouped by
 * range: -1xx for user and session checks, -2xx for rooms, -901 and -100x for upload and creation
 * failures, -5001 for another device, and -80xx for cookie, validation and unknown failures.
 */
package com.zalleria.android.wenote.client;

public class APIResult {
	public static final int COOKIE_INVALID_MC = -8013;
	public static final int COOKIE_INVALID_CS = -8014;
	public static final int USERID_NOT_FOUND = -101;
	public static final int INCORRECT_PASSWORD = -102;
	public static final int NOT_AUTHORIZED = -103;
	public static final int EXPIRED_SESSION = -104;
	public static final int NOT_INSTALLED_DEVICE = -105;
	public static final int DOMAIN_CREATE_FAIL_ID_EXIST = -1002;
	public static final int USER_CREATE_FAIL_ID_EXIST = -1001;
	public static final int FILE_UPLOAD_FAIL = -901;
	public static final int PARAMETER_VALIDATION_CHECK_FAIL = -8001;
	public static final int SUCCESS = 0;
	public static final int ALREADY_PARTICIPATED = -202;
	public static final int INVALID_ROOM = -201;
	public static final int UNKNOWN_FAIL = -8080;
	public static final int OTHIER_DEVICE_ALREADY_IN_ROOM = -5001;
	public static final int ROOMD_CREATE_FAIL = -203;
	public static final int COOKIE_EXPIRED = -8011;
	public static final int COOKIE_NOT_FOUND = -8012;
}
