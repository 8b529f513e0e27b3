/*
 * Collects relative REST paths, named with ":key" placeholders, that join the base from
 * getBaseUrl, along with absolute outside addresses and camera service keys. getBaseUrl reads its
 * system property on every call. The other settings are static fields read once when the class
 * loads, so changing their properties later has no effect unless code assigns the fields, which
 * are public and not final. Paths carry no leading slash and the base ends with "/", so joining
 * them is a plain append.
 */
package com.calbelio.decorationmate.app.config;

/**
 * The REST paths the services resolve against the API base, and the outside addresses the app
 * calls. Paths are relative to the base (see {@link #getBaseUrl()}) and name their placeholders as
 * ":key". The base and every absolute address are settings: a system property of the name given
 * beside each, else the app's fixed host.
 */
public class ApiConfig {

	/** Setting for the API base; the value ends with "/", e.g. "http://127.0.0.1:8080/oa/". */
	public static final String BASE_URL_KEY = "api.base";

	/**
	 * Used when the "api.base" property is unset or has no characters.
	 */
	public static final String DEFAULT_BASE_URL = "https://www.api-host.example/oa/";

	/**
	 * The API base, read on every call so a changed setting applies to the next request.
	 */
	public static String getBaseUrl() {
		return setting(BASE_URL_KEY, DEFAULT_BASE_URL);
	}

	private static String setting(String key, String defaultValue) {
		String value = System.getProperty(key);
		// A property that is unset and one set to a zero-length value both fall back to the
		// default.
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	// ---- outside addresses (absolute; not resolved against the base) ----

	/** Reverse geocoder with nearby places; ":location" is "lat,lng". Setting "api.geocoder". */
	public static String GEOCODER_URL = setting("api.geocoder",
			"https://api.map.baidu.com/geocoder/v2/?location=:location&output=json&pois=1");

	/** Place search by keyword and region. Setting "api.place_search". */
	public static String PLACE_SEARCH_URL = setting("api.place_search",
			"https://api.map.baidu.com/place/search?output=json");

	/** A live story's public page; ":id" is the project id. Setting "api.live_page". */
	public static String LIVE_PAGE_URL = setting("api.live_page",
			"https://www.app-host.example/oa/live_projects/:id");

	/** Camera service access token. Setting "api.ezviz_token". */
	public static String EZVIZ_TOKEN_URL = setting("api.ezviz_token",
			"https://open.ys7.com/api/lapp/token/get");

	/** Camera service app key and secret. Settings "ezviz.app_id", "ezviz.app_secret". */
	public static String ezvizAppId = setting("ezviz.app_id", "");
	/**
	 * Read once at class load, like every setting in this group, and assignable later because the
	 * field is not final.
	 */
	public static String ezvizAppSecret = setting("ezviz.app_secret", "");

	/** Default head images; image operations ("%7cwatermark/...") are appended. Settings "api.head_image", "api.head_image_blue". */
	public static String defaultHeadImageUrl = setting("api.head_image",
			"https://img.api-host.example/head/default.png?imageView2/1/w/200/h/200");
	/**
	 * Read at class load; its query already holds a resize operation, and further operations are
	 * appended to it.
	 */
	public static String defaultBlueHeadImageUrl = setting("api.head_image_blue",
			"https://img.api-host.example/head/default_blue.png?imageView2/1/w/200/h/200");

	/** The company home page; the company id goes in "?a=". Setting "api.company_home". */
	public static String COMPANY_HOME_URL = setting("api.company_home",
			"https://www.company.example/oa/page.html");

	// ---- accounts and users ----
	public static final String upgradingPath = "api/v1/versions/check";
	/**
	 * For example, a base ending in "oa/" gives "oa/api/v1/groups".
	 */
	public static final String groupsPath = "api/v1/groups";
	/**
	 * ":user" is the placeholder a caller fills with the name being searched for.
	 */
	public static final String userByNamePath = "api/v1/users/:user/search";
	public static final String systemTokenPath = "api/v1/tokens";

	// ---- organisation ----
	public static final String companyDepartmentsPath = "api/v1/companies/:company_id/departments";
	public static final String departmentByIdPath = "api/v1/departments/:id";
	public static final String platformUsersPath = "api/v1/p/users";
	public static final String platformUserByIdPath = "api/v1/p/users/:id";
	/**
	 * The same path as CREATE_USER_PATH below; both take ":company_id".
	 */
	public static final String companyUsersPath = "api/v1/companies/:company_id/users";
	public static final String companyRolesPath = "api/v1/companies/:company_id/roles";

	// ---- message lists (paged) ----
	public static final String messageAttachmentsPath = "api/v1/messages/attachments";
	public static final String messageSystemPath = "api/v1/messages/system";
	public static final String messageJournalsPath = "api/v1/messages/journals";
	public static final String messageChecksPath = "api/v1/messages/checks";
	/**
	 * The message list paths carry no placeholders; paging values go elsewhere in the request.
	 */
	public static final String messageImagesPath = "api/v1/messages/images";

	// ---- projects ----
	public static final String PROJECT_STATUS_PATH = "api/v1/projects/:project_id/status";
	public static final String SALES_RECORDS_PATH = "api/v1/projects/:project_id/sales_records";
	public static final String PROJECT_AUDIT_PATH = "api/v1/projects/:project_id/audit";
	public static final String PROJECT_NOTICE_PATH = "api/v1/projects/notices";
	/**
	 * Despite its name, this path points at a project attachment by ":id".
	 */
	public static final String USER_PATH = "api/v1/projects/attachments/:id";

	// ---- companies ----
	public static final String COMPANIES_PATH = "api/v1/companies";
	public static final String COMPANY_PATH = "api/v1/companies/:id";
	public static final String CURRENT_COMPANY_PATH = "api/v1/current_company";
	public static final String COMPANY_CERTIFY_PATH = "api/v1/companies/:company_id/certify";
	/**
	 * Identical to companyUsersPath above.
	 */
	public static final String CREATE_USER_PATH = "api/v1/companies/:company_id/users";
	/**
	 * Has no company placeholder, unlike the company-scoped user paths.
	 */
	public static final String COMPANY_USERS_PATH = "api/v1/company_users";
	public static final String COMPANY_PAGES_PATH = "api/v1/companies/:company_id/pages";
	public static final String COMPANY_FEEDS_PATH = "api/v1/companies/:company_id/feeds";
	public static final String ANNOUNCEMENTS_PATH = "api/v1/companies/:company_id/announcements";
	public static final String ANNOUNCEMENT_PATH = "api/v1/announcements/:id";
	/**
	 * Keyed by an announcement ":id", under the announcements path.
	 */
	public static final String PAGE_ENABLE_PATH = "api/v1/announcements/:id/enable";
	public static final String DISPATCH_LIST_PATH = "api/v1/companies/:company_id/dispatches";
	public static final String DISPATCH_BIND_PATH = "api/v1/dispatches/:id/bind";

	// ---- approvals ----
	public static final String APPLIES_PATH = "api/v1/applies";
	public static final String APPLY_PATH = "api/v1/applies/:id";
	public static final String APPLY_AUDITS_PATH = "api/v1/apply_audits";
	public static final String APPLY_RECORDS_PATH = "api/v1/applies/:apply_id/records";

	// ---- attendance ----
	public static final String CHECKIN_RECORDS_PATH = "api/v1/companies/:company_id/checkin_records";
	public static final String CHECKIN_RULES_PATH = "api/v1/companies/:company_id/checkin_rules";
	public static final String CHECKIN_MODES_PATH = "api/v1/checkin_rules/:checkin_rule_id/modes";
	/**
	 * Takes two placeholders, ":checkin_rule_id" and ":id", and both must be filled.
	 */
	public static final String CHECKIN_MODE_PATH = "api/v1/checkin_rules/:checkin_rule_id/modes/:id";
	public static final String CHECKIN_AUDIT_PATH = "api/v1/checkin_records/:id/audit";

	// ---- sales tools ----
	public static final String SMS_SEND_PATH = "api/v1/companies/:company_id/sms";
	public static final String SMS_TEMPLATES_PATH = "api/v1/companies/:company_id/sms_templates";
	/**
	 * Takes two placeholders, ":company_id" and ":id".
	 */
	public static final String SMS_TEMPLATE_PATH = "api/v1/companies/:company_id/sms_templates/:id";
	public static final String STORIES_PATH = "api/v1/stories";
	public static final String SHARE_PATH = "api/v1/shares";
	public static final String SHARE_RECORD_PATH = "api/v1/shares/:id";
	public static final String STATISTICS_PATH = "api/v1/statistics";

	// ---- file upload (multipart: token from api/v1/uptoken, file; answers {"key","url"}) ----
	public static final String UPLOAD_PATH = "upload";
}
