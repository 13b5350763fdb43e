/*
 * Holds the event-name strings passed first to TrackManager.track; the string value, not the
 * constant name, is what gets recorded, so renaming is harmless but changing a value changes the
 * event.
 */
package com.hc.intelli_easy.utils.sensors

object TrackEvent {

    // ==================== 全局基础事件 ====================
    const val APP_LAUNCH = "app_launch"                 // 应用启动
    /**
     * Sent at most once per launch by trackAppClose, with stay_duration in whole seconds.
     */
    const val APP_CLOSE = "app_close"                   // 应用退出
    /**
     * trackPageView attaches page_name from a TrackPageName and stay_duration in seconds.
     */
    const val PAGE_VIEW = "page_view"                   // 页面浏览
    /**
     * trackBottomNavClick puts the TrackPageName display text under the icon key.
     */
    const val BOTTOM_NAV_BAR_CLICK = "bottom_nav_bar_click"  // 底部导航栏点击

    // ==================== 用户登录 / 注册 ====================
    const val LOGIN = "login"                           // 登录事件
    const val REGISTER = "register"                     // 注册事件
    const val DIALOG_LOGIN_BTN_CLICK = "dialog_loginBtnClick" // 登录弹窗-登录按钮点击
    const val REGISTER_CLOSE_CLICK = "register_close_click"   // 注册/登录弹窗-关闭按钮点击

    // ==================== 积分 / 入口点击 ====================
    const val POINTS_CLICK = "points_click"             // 积分点击
    /**
     * Sent by trackMessageClick with no properties, as are the sidebar, history, material and new
     * chat events.
     */
    const val MESSAGE_CLICK = "message_click"           // 消息类点击

    const val SIDEBAR_CLICK = "sidebar_click"           // 左边栏点击事件
    const val HISTORY_CLICK = "history_click"           // 左边栏-历史点击事件
    const val MATERIAL_CLICK = "material_click"         // 左边栏-素材点击事件
    const val NEW_CHAT_CLICK = "new_chat_click"         // 左边栏-新对话点击事件

    // ==================== 首页 / 胶囊 / 卡片 ====================
    const val DIALOG_AGENT_CLICK = "dialog_agent_click"       // 对话首页-智能体点击
    const val DIALOG_CAPSULE_CLICK = "dialog_capsule_click"   // 对话首页-胶囊点击
    const val HOME_CAPSULE_MORE_CLICK = "home_capsule_more_click" // 首页胶囊-更多点击
    const val HOME_CARD_CLICK = "home_card_click"             // 首页卡片点击

    // ==================== 智能体 ====================
    const val AGENT_TOP_TAB_CLICK = "agent_top_tab_click"           // 智能体-顶部tab栏点击
    /**
     * trackAgentSelectedClick attaches agent_name and click_position.
     */
    const val AGENT_SELECTED_AGENT_CLICK = "agent_selected_agent_click" // 精选-选中智能体点击
    const val AGENT_AI_IMAGE_CATEGORY_CLICK = "agent_ai_image_category_click" // AI生图-分类点击
    const val AGENT_AI_IMAGE_CREATE_START_CLICK = "agent_ai_image_create_start_click" // AI生图-开始创作点击
    const val AGENT_AI_VIDEO_CREATE_START_CLICK = "agent_ai_video_create_start_click" // AI视频-开始创作点击

    // ==================== 营销弹窗 ====================
    const val AD_POPUP_IMPRESSION = "ad_popup_impression"             // 广告弹窗-展现
    /**
     * Its value does not share the ad_popup_ prefix of its neighbours; trackAdPopupClick sends it
     * with popup_title and popup_type.
     */
    const val AD_POPUP_CLICK = "click_the_marketing_popup"            // 广告弹窗-点击
    const val AD_POPUP_CLOSE = "ad_popup_close"                       // 广告弹窗-关闭

    // ==================== 活动弹窗 ====================
    const val ACTIVITY_POPUP_SHOW = "activity_popup_show"   // 活动弹窗-展现
    /**
     * The three activity popup events are sent by the trackAutumn methods, each with the same
     * fixed activity_name.
     */
    const val ACTIVITY_POPUP_CLICK = "activity_popup_click" // 活动弹窗-点击
    const val ACTIVITY_POPUP_CLOSE = "activity_popup_close" // 活动弹窗-关闭
}
