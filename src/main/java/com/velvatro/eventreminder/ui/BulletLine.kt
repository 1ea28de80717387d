/*
 * Turns one text line into a bullet item by prefixing a middle dot.
 */
package com.velvatro.eventreminder.ui

/** 添加列表项前缀 "· " */
internal object BulletLine : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "· $line"
}
