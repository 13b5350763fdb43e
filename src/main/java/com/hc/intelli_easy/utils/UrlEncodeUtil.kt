/*
 * Percent-encodes a URL string one component at a time and leaves valid existing %XX escapes as
 * they are. encodeUrl sends a few opaque schemes to encodeSpecialScheme. Any other URL is split at
 * the first '#' and then at the first '?'. The part before the '?' goes to encodePathAndAuthority,
 * which separates scheme, userinfo, host, port and path. The query goes to encodeQueryString and
 * the fragment to encodeFragment. Every branch ends in encodeByCharacter, which keeps the
 * characters of a per-component allowed set and writes each other code point as uppercase UTF-8
 * %XX bytes, while non-ASCII host labels go through IDN.toASCII with a shared cache.
 */
package com.hc.intelli_easy.utils

import android.util.Log
import java.net.IDN
import java.util.concurrent.ConcurrentHashMap

object UrlEncodeUtil {

    /**
     * The sets differ by component. The path keeps '/', ':', '@' and the sub-delimiters. The query
     * set lacks '&', '=', '+', '/', '?' and similar, so these are escaped inside a parameter name
     * or value. The fragment set also keeps '?'.
     */
    private val PATH_ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~!\$&'()*+,;=:@/".toSet()
    private val QUERY_ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~!*'()".toSet()
    private val FRAGMENT_ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~!\$&'()*+,;=:@/?".toSet()
    /**
     * ':' is kept so "user:pass" stays split, but '@' is not in the set, so with "a@b@host" the
     * userinfo "a@b" becomes "a%40b".
     */
    private val USERINFO_ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~!*'():".toSet()

    // 缓存中文域名的ASCII编码结果，减少重复计算
    private val punycodeCache = ConcurrentHashMap<String, String>()

    /**
     * 对URL各部分进行百分号编码，已有的合法百分号编码保持不变；编码失败时返回原始字符串
     */
    fun encodeUrl(url: String, maxLength: Int = 8192): String {
        // Empty or whitespace-only input is returned unchanged, without logging.
        if (url.isBlank()) return url

        // 检查URL长度是否超过限制
        val urlBytes = url.toByteArray(Charsets.UTF_8)
        // maxLength is compared with the UTF-8 byte count, not the char count, and going over it
        // only logs a warning, so encoding still goes on.
        if (urlBytes.size > maxLength) {
            Log.w("UrlEncoder", "URL too long: ${url.length} chars, may cause issues")
        }
        return try {
            when {
                // The prefix match ignores case, so "MAILTO:x" also takes the special-scheme
                // branch.
                listOf("tel:", "mailto:", "sms:", "geo:", "javascript:", "data:").any { scheme ->
                    url.startsWith(scheme, ignoreCase = true)
                } -> {
                    encodeSpecialScheme(url)
                }
                else -> {
                    // 分离fragment，因为fragment使用#作为分隔符
                    // 一个url地址只有一个片段标识符！！！
                    val hashIndex = url.indexOf('#')
                    // Only the first '#' splits. Any later '#' belongs to the fragment, where it
                    // is escaped to %23. An empty fragment becomes null here.
                    val (mainPart, fragment) = if (hashIndex != -1) {
                        val frag = url.substring(hashIndex + 1)
                        url.substring(0, hashIndex) to if (frag.isNotEmpty()) frag else null
                    } else {
                        url to null
                    }

                    var encodedMain: String

                    // 分离主体部分的各个组件
                    val qMarkIndex = mainPart.indexOf('?')
                    // Only the first '?' splits, so with "a?b?c" the query is "b?c", which the
                    // query encoder turns into "b%3Fc".
                    if (qMarkIndex == -1) {
                        // 没有查询参数
                        encodedMain = encodePathAndAuthority(mainPart)
                    } else {
                        // 有查询参数
                        val path = mainPart.substring(0, qMarkIndex)
                        val query = mainPart.substring(qMarkIndex + 1)
                        encodedMain = encodePathAndAuthority(path)

                        // 编码查询部分
                        val encodedQuery = encodeQueryString(query)
                        // A query that encodes to nothing, such as from "x?" or "x?&&", drops the
                        // '?' from the result.
                        if (encodedQuery.isNotEmpty()) {
                            encodedMain += "?$encodedQuery"
                        }
                    }

                    // 添加fragment部分（如果有）
                    encodedMain = when {
                        !fragment.isNullOrEmpty() -> encodedMain + "#${encodeFragment(fragment)}"
                        hashIndex != -1 -> "$encodedMain#"
                        else -> encodedMain
                    }

                    encodedMain
                }
            }
        } catch (e: Exception) {
            // On any exception the caller gets the original, unencoded url back.
            Log.e("UrlEncoder", "Encode failed: ${e.message}", e)
            // 返回原始字符串
            url
        }
    }

    private fun encodeSpecialScheme(url: String): String {
        // For the schemes routed here the colon always exists because the prefix matched. The
        // check only matters for other callers.
        val colonIndex = url.indexOf(':')
        if (colonIndex == -1) return url

        val scheme = url.substring(0, colonIndex + 1)
        val rest = url.substring(colonIndex + 1)

        return when {
            scheme.equals("data:", ignoreCase = true) -> {
                "$scheme${encodeDataUrl(rest)}"
            }
            // Script text after "javascript:" is returned exactly as given, with no encoding.
            scheme.equals("javascript:", ignoreCase = true) -> {
                "$scheme${rest}"
            }
            else -> {
                // For tel, mailto, sms and geo, "tel:+86 10" becomes "tel:+86%2010": '+' is kept
                // and the space becomes %20.
                val allowed = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~!*'()+/=?:".toSet()
                "$scheme${encodeByCharacter(rest, allowed, false)}"
            }
        }
    }

    private fun encodeDataUrl(data: String): String {
        val allowed = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~!*'()+/=:;,?".toSet()
        return encodeByCharacter(data, allowed, false)
    }

    // encodeAll为false时，已有的合法百分号编码（%XX）保持不变
    private fun encodeByCharacter(input: String, allowed: Set<Char>, encodeAll: Boolean): String {
        val builder = StringBuilder(input.length * 2)
        val chars = input.toCharArray()
        var i = 0

        while (i < chars.size) {
            val char = chars[i]
            val codepoint = char.code

            // 检查是否为百分号编码
            if (!encodeAll && codepoint == '%'.code && i + 2 < chars.size) {
                val hex = chars.slice(i + 1..i + 2)
                if (hex.all { it.isHexDigit() }) {
                    builder.append('%')
                    builder.append(hex[0])
                    builder.append(hex[1])
                    i += 3
                    continue
                }
            }

            when {
                allowed.contains(char) -> {
                    builder.append(char)
                    i++
                }
                else -> {
                    // 处理代理对（emoji和部分CJK字符）
                    val cp = if (Character.isHighSurrogate(char) && i + 1 < chars.size &&
                        Character.isLowSurrogate(chars[i + 1])) {
                        val fullCp = Character.toCodePoint(char, chars[i + 1])
                        i += 2
                        fullCp
                    } else {
                        i++
                        codepoint
                    }

                    // 按UTF-8编码
                    val bytes = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8)
                    bytes.forEach { b ->
                        builder.append('%')
                        // 确保使用大写十六进制，符合规范推荐
                        builder.append(String.format("%02X", b.toInt() and 0xFF))
                    }
                }
            }
        }

        return builder.toString()
    }

    /**
     * Only ASCII digits and the letters a–f and A–F count, either case.
     */
    private fun Char.isHexDigit(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    // ========== 处理路径和authority部分 ==========
    private fun encodePathAndAuthority(input: String): String {
        if (input.isEmpty()) return input

        // Text up to and including "://" is copied unchanged. Without it, a leading "//" marks a
        // protocol-relative URL, so "//cdn.x/a" gives prefix "//", authority "cdn.x" and path
        // "/a".
        val protocolEnd = input.indexOf("://")
        val (protocol, rest) = if (protocolEnd != -1) {
            input.substring(0, protocolEnd + 3) to input.substring(protocolEnd + 3)
        } else {
            "" to input
        }

        // 检查是否以//开头（相对协议）
        val hasRelativeScheme = rest.startsWith("//") && protocolEnd == -1
        val actualRest = if (hasRelativeScheme) rest.substring(2) else rest

        // 找到路径开始的位置
        val pathStart = findPathStart(actualRest)

        // Everything before the first '/' is treated as authority even when there is no scheme.
        // Input with no '/' at all is entirely authority with an empty path.
        val (authority, path) = if (pathStart != -1) {
            actualRest.substring(0, pathStart) to actualRest.substring(pathStart)
        } else {
            actualRest to ""
        }

        // 编码authority部分
        val encodedAuthority = encodeAuthority(authority)

        // 编码路径部分
        val encodedPath = encodePath(path)

        // 重组并返回
        val prefix = when {
            protocolEnd != -1 -> protocol
            hasRelativeScheme -> "//"
            else -> ""
        }

        return prefix + encodedAuthority + encodedPath
    }


    // 路径起始位置查找（跳过IPv6方括号内的内容）
    private fun findPathStart(input: String): Int {
        // A '/' between '[' and ']' does not end the authority, so bracketed IPv6 text stays in
        // the host.
        var inIpv6 = false
        for (i in input.indices) {
            when {
                input[i] == '[' -> {
                    inIpv6 = true
                }
                input[i] == ']' -> {
                    inIpv6 = false
                }
                input[i] == '/' && !inIpv6 -> {
                    return i
                }
            }
        }
        return -1
    }

    // authority编码
    private fun encodeAuthority(input: String): String {
        if (input.isEmpty()) return input

        // The last '@' splits, so every earlier '@' belongs to the userinfo.
        val atIndex = input.lastIndexOf('@')
        val (userInfo, host) = if (atIndex != -1) {
            input.substring(0, atIndex) to input.substring(atIndex + 1)
        } else {
            "" to input
        }

        // 编码userinfo部分
        val encodedUserInfo = if (userInfo.isNotEmpty()) {
            encodeUserInfo(userInfo) + "@"
        } else {
            ""
        }

        // 编码host部分
        val (hostPart, portPart) = extractHostAndPort(host)
        // The port, including its leading ':', is appended unencoded.
        val encodedHost = encodeHost(hostPart)
        val encodedPort = if (portPart.isNotEmpty()) "$portPart" else ""

        return "$encodedUserInfo$encodedHost$encodedPort"
    }

    // userinfo编码
    private fun encodeUserInfo(input: String): String {
        return encodeByCharacter(input, USERINFO_ALLOWED, false)
    }

    // 提取host和port
    private fun extractHostAndPort(input: String): Pair<String, String> {
        // 处理IPv6地址
        if (input.startsWith("[")) {
            // "[::1]:8080" gives host "[::1]" and port ":8080". Without a closing ']' the whole
            // input is the host.
            val endBracket = input.indexOf(']')
            if (endBracket != -1) {
                val host = input.substring(0, endBracket + 1)
                val port = if (endBracket + 1 < input.length && input[endBracket + 1] == ':') {
                    input.substring(endBracket + 1)
                } else {
                    ""
                }
                return host to port
            }
            return input to ""
        }

        // 普通IPv4或域名
        return if (input.contains(':')) {
            // The last ':' splits, so "host:8080" gives "host" and ":8080".
            val colonIndex = input.lastIndexOf(':')
            input.substring(0, colonIndex) to input.substring(colonIndex)
        } else {
            input to ""
        }
    }

    // host编码（带IDN缓存）
    private fun encodeHost(host: String): String {
        if (host.isEmpty()) return host

        // 检查是否是IPv6地址
        return if (host.startsWith("[") && host.endsWith("]")) {
            // Bracketed hosts are returned as is, and ASCII hosts are never percent-encoded
            // either.
            host // IPv6地址不需要编码
        } else {
            // 域名编码（使用IDN转换）
            val labels = host.split(".")
            labels.joinToString(".") { label ->
                // 只对非ASCII字符进行Punycode编码
                if (label.any { it.code > 127 }) {
                    punycodeCache.getOrPut(label) {
                        // A label that IDN rejects is cached as itself, so later calls return it
                        // without trying the conversion again.
                        try {
                            IDN.toASCII(label)
                        } catch (e: Throwable) {
                            label
                        }
                    }
                } else {
                    label
                }
            }
        }
    }

    private fun encodePath(path: String): String {
        if (path.isEmpty()) return path

        // 已有的百分号编码保持不变
        return encodeByCharacter(path, PATH_ALLOWED, false)
    }

    // ========== 处理query部分 ==========
    private fun encodeQueryString(key: String): String {
        // Returning "" for a blank query makes encodeUrl leave out the '?'.
        if (key.isBlank()) return ""

        // Empty parameters are dropped, so "a=1&&b=2" becomes "a=1&b=2".
        return key.split("&")
            .filter { it.isNotEmpty() }
            .joinToString("&") { param ->
                val eqIndex = param.indexOf('=')
                if (eqIndex == -1) {
                    encodeQueryParam(param)
                } else {
                    val name = param.substring(0, eqIndex)
                    val value = param.substring(eqIndex + 1)
                    // 编码参数名和值
                    val encodedName = encodeQueryParam(name)
                    val encodedValue = encodeQueryParam(value)
                    "$encodedName=$encodedValue"
                }
            }
    }

    /**
     * Spaces become %20, not '+', and a literal '+' becomes %2B. Being internal, this can also be
     * called from elsewhere in the module for a single value.
     */
    internal fun encodeQueryParam(input: String): String {
        if (input.isEmpty()) return input

        // 已有的百分号编码保持不变
        return encodeByCharacter(input, QUERY_ALLOWED, false)
    }

    // ========== 处理fragment部分 ==========
    private fun encodeFragment(input: String): String {
        if (input.isEmpty()) return input

        // 已有的百分号编码保持不变
        return encodeByCharacter(input, FRAGMENT_ALLOWED, false)
    }
}
