/*
 * Holds app-wide constants and a few mutable static values: server and storage paths, intent extra
 * and preference keys, message codes, reply codes and the JSON field names used with the service.
 * Screen sizes start at zero and are filled by initParam from the first activity that calls it;
 * the INITIALIZED flag keeps later calls from overwriting them. BASE_URL and DEFAULT_URL are not
 * final, so they can be reassigned at run time.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.os.Environment;
import android.view.Display;

import java.io.File;

public class GlobalParam {

	public static final String CYVELOR_DOMAIN = "http://app-domain.example/";
	
	/**
	 * Set only by initParam, after the screen sizes are stored; nothing here resets it.
	 */
	public static boolean INITIALIZED = false;
	
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	/**
	 * Gallery sizes are a quarter of the screen width and a seventh of its height, so a 480 by 800
	 * display gives 120 by 114 with integer division.
	 */
	public static int GALLERY_IMAGE_WIDTH = 0;
	public static int GALLERY_IMAGE_HEIGHT = 0;
	
	/**
	 * These four button bounds stay zero unless other code assigns them.
	 */
	public static int SCREEN_HOME_BTN_LEFT = 0;
	public static int SCREEN_HOME_BTN_RIGHT = 0;
	public static int SCREEN_HOME_BTN_TOP = 0;
	public static int SCREEN_HOME_BTN_BOTTOM = 0;
	
	public static final String APPLICATION_MODE = "application_mode";
	
	/**
	 * Values for the APPLICATION_MODE key: not logged in, logged in online, or logged in offline.
	 */
	public static final int MODE_NOT_LOGGED = 0;
	public static final int MODE_LOGGED_ONLINE = 1;
	public static final int MODE_LOGGED_OFFLINE = 2;
		
	public static final String SESSION_USERNAME_KEY = "session_username";
	public static final String ACCOUNT_USERNAME_KEY = "account_username";
	public static final String ACCOUNT_PASSWORD_KEY  = "account_password";
	
	/**
	 * Built when the class loads, from the external storage directory at that moment, and ending
	 * in a separator so the relative directory names below can be appended directly.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	public static final String CYVELOR_PATH_SDCARD_ROOT = "cyvelor" + File.separator;	
	public static final String CYVELOR_PATH_CACHE_DIR = ".cache" + File.separator;
	public static final String CYVELOR_PATH_TOUR_FILE_DIR = "tour" + File.separator;
	/**
	 * Image and tour caches both sit under the hidden .cache directory, for example .cache/image/
	 * where the separator is a slash.
	 */
	public static final String CYVELOR_PATH_IMAGE_CACHE_DIR = CYVELOR_PATH_CACHE_DIR + "image" + File.separator;
	public static final String CYVELOR_PATH_TOUR_CACHE_DIR = CYVELOR_PATH_CACHE_DIR + "tour" + File.separator;
	
	/**
	 * Has no trailing separator, unlike the storage-relative directory names.
	 */
	public static final String MTKIO_PATH_ASSET = "tour";
	
	/**
	 * Example result: the external storage path, then cyvelor/tour/.
	 */
	public static final String CYVELOR_FULL_PATH_TOUR_DOWNLOAD_DIR = SDCARD_PATH + CYVELOR_PATH_SDCARD_ROOT + CYVELOR_PATH_TOUR_FILE_DIR;	
	/**
	 * Example result: the external storage path, then cyvelor/.cache/tour/.
	 */
	public static final String CYVELOR_FULL_PATH_TOUR_DOWNLOAD_CACHE_DIR = SDCARD_PATH + CYVELOR_PATH_SDCARD_ROOT + CYVELOR_PATH_TOUR_CACHE_DIR;

	public static final int MSG_ADDRESS_FETCHED = 1001;
	public static final int MSG_LOCATION_FIXED = 1002;
	
	public static final String NOTIF_AUDIO_CONTROL = "NOTIF_AUDIO_CONTROL";
	
	public static final String ACTION_SERVICE_HTTP = "com.cyvelor.utils.HttpService";
	
	public static String BASE_URL = "http://203.0.113.10:8090/";
	public static String DEFAULT_URL =  "http://203.0.113.10:8090/";
	
	public static final String EXTRA_IMAGE_PATH = "IMAGE_PATH";
	public static final String EXTRA_MAP_MARKER_TYPE = "MAP_MARKER_TYPE";
	public static final String EXTRA_LOCATION_LIST = "LOCATION_LIST";
	public static final String EXTRA_TOUR_LIST_CLICKED_NODE_ID =  "TOUR_LIST_CLICKED_NODE_ID";
	public static final String EXTRA_TOUR_GUIDE_NODE_ID =  "TOUR_GUIDE_NODE_ID";
	
	/**
	 * Login and register reply codes reuse the same numbers 1 to 4, so a code must be read against
	 * the request that produced it.
	 */
	public static final int GSON_RC_LA_SUCCESS = 1;//登录--成功
	public static final int GSON_RC_LA_USER_NOT_EXIST = 2;//登录--用户尚未注册
	public static final int GSON_RC_LA_WRONG_PASSWD = 3;//登录--密码错误
	public static final int GSON_RC_LA_SERVER_EXCEPTION = 4;//登录--服务器异常	
	
	public static final int GSON_RC_RA_SUCCESS = 1;//注册--成功
	public static final int GSON_RC_RA_USER_EXIST = 2;//注册--用户已经存在
	public static final int GSON_RC_RA_EMAIL_EXIST = 3;//注册--邮箱已经存在
	public static final int GSON_RC_RA_SERVER_EXCEPTION = 4;//注册--服务器异常

	public static final String KEY_CHECKED_CITY = "checked_city";
	public static final String KEY_UPGRADE_VERSION = "key_upgrade_version";
	
	//对应到service的字段
	public static final String GSON_RESULT_CODE = "result_code";
	public static final String GSON_MESSAGE = "message";
	public static final String GSON_ERROR_MSG = "error_msg";
	public static final String GSON_DATA_LIST = "data_list";
	public static final String GSON_PAGE = "page";
	public static final String GSON_COUNT = "count";
	public static final String GSON_STATUS = "status";
	public static final String GSON_NAME = "name";
	public static final String GSON_IMAGE_URL = "image_url";
	public static final String GSON_BROWSE_URL = "browse_url";
	public static final String GSON_RATING = "rating";
	public static final String GSON_DESCRIPTION = "description";
	public static final String GSON_DOWNLOAD_URL = "download_url";
	public static final String GSON_FILE_VERSION = "file_version";
	
	public static final String GSON_IMAGE = "image";
	public static final String GSON_DOWNLOAD_INFO = "download_info";
	public static final String GSON_TOUR_DOWNLOAD = "tour_download";
	public static final String GSON_USER_INFO = "user_info";
	public static final String GSON_MBLOG = "micro_blog";
	public static final String GSON_IMAGE_LIST = "image_list";
	public static final String GSON_PUBLISH_STATUS = "publish_status";
	public static final String GSON_CURRENT_PAGE = "current_page";
	public static final String GSON_TOTAL_PAGE = "total_page";
	public static final String GSON_TOTAL_COUNT = "total_count";
	public static final String GSON_RESULT = "result";
	public static final String GSON_USER_ID = "user_id";
	/**
	 * Some Java names differ from their wire names, such as telphone for the mobile number and
	 * phoneinfo for the voucher request; the strings must match the service's fields exactly.
	 */
	public static final String GSON_MOBILE_NUMBER = "telphone";
	public static final String GSON_USER_NAME = "user_name";
	public static final String GSON_PASSWORD = "password";
	public static final String GSON_EMAIL = "email";
	public static final String GSON_VOUCHER_REQUEST = "phoneinfo";
	public static final String GSON_VOUCHER_QUANTITY = "code_num";
	public static final String GSON_RESULT_MSG = "result_msg";
	
	/**
	 * Reads the activity's default display; sizes come from the first call only, so a later
	 * rotation or display change is not reflected.
	 */
	public static void initParam(Activity act){
		
		if(GlobalParam.INITIALIZED == false){
			
			Display d = act.getWindowManager().getDefaultDisplay();
			GlobalParam.SCREEN_WIDTH = d.getWidth();
			GlobalParam.SCREEN_HEIGHT = d.getHeight();
			GlobalParam.GALLERY_IMAGE_WIDTH = d.getWidth()/4;
			GlobalParam.GALLERY_IMAGE_HEIGHT =  d.getHeight()/7;
			
			GlobalParam.INITIALIZED = true;
		}
	}
}
