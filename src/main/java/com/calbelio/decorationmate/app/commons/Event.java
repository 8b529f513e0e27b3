/*
 * Carries a notification made of a name and an optional payload. The name is usually one of the
 * string constants declared here. An event has no other field to identify it, so the name string
 * alone tells one kind from another. The constants are public static but not final, so any code
 * can reassign them. Each one currently holds a different string.
 */
package com.calbelio.decorationmate.app.commons;

public class Event {
	
	/**
	 * The values below do not share one prefix or casing, so a name must be matched by the exact
	 * string of its constant.
	 */
	public static String CONFIRM_COMPANY_ACTIVITY_CLOSE = "Event_ConfirmCompanyActivity_CLOSE";
	public static String REFRESH_PROJECT_LIST = "EventBus_Refresh_Project_List";
	public static String REFRESH_PROJECT_DETAIL = "EventBus_Refresh_Project_Detail";
	public static String REFRESH_PROJECT_BASE_INFO = "EventBus_Refresh_Project_BaseInfo";
	
	public static String PROJECT_BINDING_MOBILE_ACTIVITY_CLOSE = "EventBus_ProjectBindingMobileActivity_Close";
	
	public static String REFRESH_PROJECT_DATE_COUNT = "eventbus_refresh_project_datecount";
	
	public static String CLOSE_PROJECT_MASTER_ACTIVITY = "eventbus_close_projectmasteractivity";
	
	public static String REFRESH_PROJECT_MEMBERS = "eventbus_refresh_project_members";
	
	public static String DELETE_PROJECT_MESSAGE = "eventbus_delete_projectmessage";
	
	public static String PROJECT_MESSAGE_GOODS_CHANGED = "eventbus_project_message_goods_changed";
	
	public static String PROJECT_MESSAGE_REPLIES_CHANGED = "eventbus_project_message_replies_changed";
	
	public static String REFRESH_PROJECT_MESSAGE_INFO = "eventbus_refresh_project_message_info";
	
	public static String REFRESH_PROJECT_ALBUMS = "eventbus_refresh_project_albums";
	
	public static String CLOSE_ALBUM_INFO = "eventbus_close_albuminfo";
	
	public static String DELETE_PHOTO = "eventbus_delete_photo";
	
	public static String REFRESH_CHECK_NODE = "eventbus_refresh_checknode";
	
	public static String REFRESH_ATTACHMENTS = "eventbus_refresh_attachments";
	
	public static String REFRESH_ATTACHMENTS_COUNT = "eventbus_refresh_attachments_count";
	
	public static String REFRESH_ALBUM_PHOTOS = "eventbus_refresh_albumphotos";
	
	public static String MODIFY_USER_INFO = "eventbus_modify_userinfo";
	
	public static String REFRESH_PROJECT_MESSAGE = "eventbus_refresh_project_message";
	
	public static String SET_UNREAD_COUNT = "eventbus_setunreadcount";
	
	public static String HANDLE_MESSAGE = "eventbus_handle_message";
	
	public static String SET_READABLE_YES = "eventbus_set_readble_yes";
	
	public static String COUNTER_CHANGE = "eventbus_counter_change";
	
	/**
	 * Its value has no eventbus prefix, unlike most of its neighbours.
	 */
	public static String BROADCAST_CLOSE_MAIN = "broad_cast_close_main";
	
	public static String REFRESH_SALE_STATUS = "eventbus_refresh_salestatus";
	
	public static String JOIN_COMPANY = "eventbus_join_company";
	
	public static String CREATE_COMPANY = "eventbus_create_company";
	
	public static String MODIFY_COMPANY = "eventbus_modify_company";
	
	public static String PROJECT_LIVE_CHANGED = "eventbus_projectlive_changed";
	
	/**
	 * These eight names share the org_manager_ prefix in both the constant and the value.
	 */
	public static String ORG_MANAGER_LIST_RELOAD = "org_manager_list_reload";
	public static String ORG_MANAGER_LIST_DEEP_RELOAD = "org_manager_list_deep_reload";
	public static String ORG_MANAGER_ADD_ORG = "org_manager_add_org";
	public static String ORG_MANAGER_EDIT_ORG = "org_manager_edit_org";
	public static String ORG_MANAGER_REMOVE_ORG = "org_manager_remove_org";
	public static String ORG_MANAGER_ADD_USER = "org_manager_add_user";
	public static String ORG_MANAGER_EDIT_USER = "org_manager_edit_user";
	public static String ORG_MANAGER_REMOVE_USER = "org_manager_remove_user";
	
	public static String SUBMIT_COMPANY_AUTH = "eventbus_submit_companyauth";
	
	public static String CLEAR_COMPANY = "eventbus_clear_company";
	
	public static String DELETE_COMPANY = "eventbus_delete_company";
	
	public static String READ_NOTICE = "eventbus_read_notice";
	
	public static String DELETE_NOTICE = "eventbus_delete_notice";
	
	public static String ADD_NOTICE = "eventbus_add_notice";
	
	public static String PROJECT_APPROVAL = "eventbus_project_approval";
	
	public static String SUBMIT_BUSINESS_ASSIGN = "eventbus_submit_business_assign";
	
	public static String SUBMIT_APPROVAL_SUCCESS = "eventbus_submit_approval_success";
	
	public static String REVOKE_APPROVAL_SUCCESS = "eventbus_revoke_approval_success";
	
	public static String SUBMIT_APPROVAL_RESULT_SUCCESS = "eventbus_submit_approval_result_success";
	
	public static String SUBMIT_CHECKIN_SUCCESS = "eventbus_submit_checkin_success";
	
	public static String UPDATE_RULE_SUCCESS = "eventbus_update_rule_success";
	
	public static String SUBMIT_PERSON_APPROVAL_SUCCESS = "eventbus_submit_personapproval_success";
	
	/**
	 * From here on, the values use capitalised words joined by underscores rather than the
	 * lowercase eventbus_ form.
	 */
	public static String PROJECT_GROUP_CHANGED = "Project_Group_Changed";
		
	public static String LOGIN_SUCCESS_KEY = "Login_Success_Key";
	
	public static String LOGIN_RONG_CLOUD_SUCCESS = "LoginRongCloud_Success";
	
	public static String JOIN_COMPANY_RESULT = "Join_Company_Result";
	
	public static String INVITATION_USER = "Invitation_User";
	
	public static String REMOVE_CONVERSATION_ITEM = "Remove_Converation_Item";
	
	public static String REMOVE_CONVERSATION_ITEM_SUCCESS = "Remove_Converation_Item_Success";
	
	public static String LOAD_GROUP_SUCCESS = "Load_Group_Success";
	
	public static String LOAD_CONTACTS_SUCCESS = "Load_Contacts_Success";
	
	public static String ADD_USER_SUCCESS = "Add_User_Success";
	
	public static String COMPANY_DELETE_USER = "Company_Delete_User";
	
	public static String USER_ROLE_DEPT_CHANGED = "User_Role_Dept_Changed";
	
	public static String USER_AUTH_CHANGED = "User_Auth_Changed";
	
	public static String LOGIN_ON_OTHER_CLIENT = "Login_On_Other_Client";
	
	public static String SMS_TEMPLATE_CHANGED = "Sms_Template_Changed";
	
	public static String SHARE_TO_WECHAT = "Share_To_Wechat";
	
	public static String BACK_TO_COMPANY_HOME = "Back_To_Company_Home";
	
	public static String ENFORCE_OFFLINE = "Enforce_Offline";
	
	public static String REFRESH_RONG_CHAT_LIST="Refresh_RongChat_List";
	
	private String name;
	
	private Object data;

	/**
	 * Leaves data null, so getData on such an event returns null.
	 */
	public Event(String name) {
		super();
		this.name = name;
	}

	/**
	 * Keeps a reference to the payload, not a copy. Later changes to that object are seen by
	 * whoever reads getData.
	 */
	public Event(String name, Object data) {
		super();
		this.name = name;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/**
	 * Only the payload can change after construction; the name has no setter.
	 */
	public void setData(Object data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

}
