/*
 * Maps each tracked page to the display label sent as page_name or icon.
 */
package com.hc.intelli_easy.utils.sensors

enum class TrackPageName(val pageName: String) {
	CHAT_DIALOG("对话"),
	AGENT("智能体"),
	AGENT_SELECT("智能体-精选"),
	AGENT_AI_IMAGE("智能体-AI生图"),
	AGENT_AI_VIDEO("智能体-AI视频"),
	AI_HARDWARE("AI硬件"),
	MINE("我的")
}
