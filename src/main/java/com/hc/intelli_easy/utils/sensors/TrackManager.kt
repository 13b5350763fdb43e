/*
 * Sends analytics events to the Sensors Data SDK. Each helper builds an optional JSON property
 * object and passes it with a TrackEvent name to track. An exception thrown by the SDK is logged
 * there and does not reach the caller. The only state is the close-once flag: trackAppLaunch sets
 * it and trackAppClose clears it.
 */
package com.hc.intelli_easy.utils.sensors

import android.util.Log
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import kotlin.jvm.JvmOverloads
import org.json.JSONException
import org.json.JSONObject

object TrackManager {
	
	private const val TAG = "TrackManager"
	
	// 应用关闭只上报一次，启动时重置
	private var IS_DESTROY_CAN_UPLOAD = true
	
	/**
	 * 基础上报
	 *
	 * @param eventName
	 */
	@JvmOverloads
	fun track(eventName: String, jsonObject: JSONObject? = null) {
		try {
			// Both the SDK instance lookup and the event call sit inside the try, so any exception
			// from either only produces a log entry.
			SensorsDataAPI.sharedInstance().track(eventName, jsonObject)
		} catch (e: Exception) {
			Log.e(TAG, "埋点上报异常：$eventName", e)
		}
	}

	/**
	 * 广告-点击事件
	 */
	fun trackAdPopupClick(popupTitle: String, popupType: String) {
		val jsonObject = JSONObject()
		jsonObject.put("popup_title", popupTitle)
		// Only the exact string "2" maps to the points popup label; any other value, including
		// empty, is reported as the marketing popup label.
		jsonObject.put("popup_type", if ("2" == popupType) "积分弹窗" else "营销弹窗")
		track(TrackEvent.AD_POPUP_CLICK, jsonObject)
	}

	/**
	 * 智能体-选中智能体点击
	 */
	@Throws(JSONException::class)
	fun trackAgentSelectedClick(agentName: String, clickPosition: String) {
		val jsonObject = JSONObject()
		jsonObject.put(TrackPropertyKey.AGENT_NAME, agentName) //智能体名称
		jsonObject.put(TrackPropertyKey.CLICK_POSITION, clickPosition) //点击位置
		track(TrackEvent.AGENT_SELECTED_AGENT_CLICK, jsonObject)
	}
	
	/**
	 * 应用启动
	 */
	fun trackAppLaunch() {
		// Setting the flag again lets a later session in the same process report one more close
		// event.
		IS_DESTROY_CAN_UPLOAD = true
		track(TrackEvent.APP_LAUNCH)
	}

	/**
	 * 应用关闭
	 */
	fun trackAppClose(stayDuration: Long) {
		// Close calls after the first are ignored until the next launch, so two close paths in one
		// session send a single event.
		if (IS_DESTROY_CAN_UPLOAD) {
			val json = JSONObject()
			// Integer division truncates: 1999 ms becomes 1 s, and anything under 1000 ms becomes
			// 0.
			json.put(TrackPropertyKey.STAY_DURATION, stayDuration / 1000) // 单位：秒
			track(TrackEvent.APP_CLOSE, json)
			IS_DESTROY_CAN_UPLOAD = false
		}
	}

	/**
	 * 双节盲盒活动点击
	 */
	fun trackAutumnClick() {
		val jsonObject = JSONObject()
		jsonObject.put(TrackPropertyKey.ACTIVITY_NAME, "双节盲盒活动")
		track(TrackEvent.ACTIVITY_POPUP_CLICK, jsonObject)
	}

	/**
	 * 双节盲盒活动关闭
	 */
	fun trackAutumnClose() {
		val jsonObject = JSONObject()
		jsonObject.put(TrackPropertyKey.ACTIVITY_NAME, "双节盲盒活动")
		track(TrackEvent.ACTIVITY_POPUP_CLOSE, jsonObject)
	}

	/**
	 * 双节盲盒活动展现
	 */
	fun trackAutumnImpression() {
		val jsonObject = JSONObject()
		jsonObject.put(TrackPropertyKey.ACTIVITY_NAME, "双节盲盒活动")
		track(TrackEvent.ACTIVITY_POPUP_SHOW, jsonObject)
	}

	/**
	 * 底部导航栏点击
	 */
	fun trackBottomNavClick(pageName: TrackPageName) {
		val jsonObject = JSONObject()
		// Sends the enum's display text, not its constant name, under the icon key.
		jsonObject.put(TrackPropertyKey.ICON, pageName.pageName)
		track(TrackEvent.BOTTOM_NAV_BAR_CLICK, jsonObject)
	}

	/**
	 * 历史点击
	 */
	fun trackHistoryClick() {
		track(TrackEvent.HISTORY_CLICK)
	}
	/**
	 * 素材点击
	 */
	fun trackMaterialClick() {
		track(TrackEvent.MATERIAL_CLICK)
	}
	/**
	 * 消息点击
	 */
	fun trackMessageClick() {
		track(TrackEvent.MESSAGE_CLICK)
	}

	/**
	 * 新建对话点击
	 */
	fun trackNewChatClick() {
		track(TrackEvent.NEW_CHAT_CLICK)
	}

	/**
	 * 页面浏览 - 记录停留时长
	 *
	 * @param pageName 页面名称
	 * @param stayDuration 停留时长（毫秒）
	 */
	@JvmOverloads
	fun trackPageView(pageName: TrackPageName, stayDuration: Long = 0) {
		val jsonObject = JSONObject()
		jsonObject.put(TrackPropertyKey.PAGE_NAME, pageName.pageName) // 页面名称
		// The default duration of 0 is reported as 0 s, with the same truncating division as
		// trackAppClose.
		jsonObject.put(TrackPropertyKey.STAY_DURATION, stayDuration / 1000) // 单位：秒
		track(TrackEvent.PAGE_VIEW, jsonObject)
	}

	/**
	 * 点击积分
	 */
	fun trackPointsClick(pageName: String = "首页") {
		// Without @JvmOverloads, Java callers cannot use this default and must always pass a page
		// name.
		val jsonObject = JSONObject()
		jsonObject.put(TrackPropertyKey.PAGE_NAME, pageName)
		track(TrackEvent.POINTS_CLICK, jsonObject)
	}

	/**
	 * 左边栏点击
	 */
	fun trackSideBarClick() {
		track(TrackEvent.SIDEBAR_CLICK)
	}
}
