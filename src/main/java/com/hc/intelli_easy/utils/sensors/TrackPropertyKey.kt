package com.hc.intelli_easy.utils.sensors

/**
 * 埋点属性名
 */
object TrackPropertyKey {

	// 公共属性
	const val PAGE_NAME = "page_name"           //页面名称
	const val NET_TYPE = "net_type"           //网络
	const val CHANNEL = "channel"               //渠道
	const val IS_LOGIN = "is_login"           // 是否登录
	/**
	 * TrackManager always sends this value in whole seconds.
	 */
	const val STAY_DURATION = "stay_duration"   // 停留时长
	const val ICON = "icon"               //点击内容
	const val APP_VERSION = "app_version"     //app版本
	
	
	const val TAB = "tab"                     // Tab分类
	const val CATEGORY_NAME = "category_name"   // 分类名称
	const val AGENT_NAME = "agent_name"         //智能体名称
	
	
	const val CLICK_POSITION = "click_position" // 点击位置
	const val CAPSULE_NAME = "capsule_name"         //胶囊名称
	const val PROMPT_CONTENT = "prompt_content"  // 提示内容
	const val ACTIVITY_NAME = "activity_name"         //活动名称
	const val LOGIN_MODE = "login_mode"          // 登录方式
	/**
	 * Keys are matched exactly, so keep the capital R.
	 */
	const val REGISTRATION_MODE = "Registration_mode"   // 注册方式
	const val AD_POPUP_NAME = "ad_popup_name"     //弹窗名称
}
