/*
 * Enumerates three fragment types: home, agent and second page.
 */
package com.hc.intelli_easy.webview.bean

// 枚举类定义片段类型
enum class FragmentType {
    /**
     * Declaration order fixes each constant's ordinal, from 0 to 2.
     */
    HOME_PAGE, AGENT_PAGE, SECOND_PAGE
}
