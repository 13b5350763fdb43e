package com.hc.intelli_easy.event

/**
 * 青少年模式状态变化事件
 */
class EventYouthModeChanged(val isOpen: Boolean)
