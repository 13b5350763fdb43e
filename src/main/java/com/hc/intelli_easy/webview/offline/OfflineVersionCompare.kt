/*
 * Compares offline version strings numerically as Long where both parse, otherwise by trimmed
 * string equality.
 */
package com.hc.intelli_easy.webview.offline

/** 版本号「完全相同」判定、远端是否「严格更新」 */
object OfflineVersionCompare {

    /**
     * 更新接口有效且可升级：远端版本号必须有效且**严格大于**已安装 (active)，否则拒绝（等同或更低）。
     * - 两边均可解析为 [Long]：按数值比较，远端须大于本地。
     * - 远端无效 / 错误：一律不允许升级。
     * - 本地无效、远端有效：允许。
     */
    fun isStrictlyNewerThan(remote: String?, active: String?): Boolean {
        // A null or blank remote is rejected before anything else.
        val r = remote?.trim().orEmpty()
        if (r.isEmpty()) return false
        val a = active?.trim().orEmpty()
        val ra = parseVersionLong(r)
        val aa = parseVersionLong(a)
        // Numeric compare: remote "10" against active "9" gives true, where a string compare would
        // put "10" first.
        if (ra != null && aa != null) return ra > aa
        return when {
            ra == null -> false // 远端非法
            a.isEmpty() -> true
            aa == null -> true  // 本地不可解析：允许
            else -> r != a
        }
    }

    fun parseVersionLong(s: String?): Long? {
        s ?: return null
        val t = s.trim()
        if (t.isEmpty()) return null
        // Leading zeros parse away, so " 007 " gives 7. Decimals such as "1.2" give null.
        return t.toLongOrNull()
    }

    /** 优先按 `Long` 比较；否则按字符串（修剪后） */
    fun sameVersion(a: String?, b: String?): Boolean {
        val na = parseVersionLong(a)
        val nb = parseVersionLong(b)
        // "007" and "7" match numerically. Otherwise trimmed strings are compared, so null and
        // blank count as equal.
        if (na != null && nb != null) return na == nb
        val sa = a?.trim().orEmpty()
        val sb = b?.trim().orEmpty()
        return sa == sb
    }
}
