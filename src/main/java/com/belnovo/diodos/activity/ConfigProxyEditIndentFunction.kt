/*
 * Example: with trimCount 4, "    port: 1" becomes "  port: 1"; whitespace-only lines pass through
 * untouched.
 */
package com.belnovo.diodos.activity

/**
 * Re-indents a non-blank line: drops [trimCount] leading characters and prefixes
 * two spaces. Blank lines are returned unchanged.
 */
class ConfigProxyEditIndentFunction(
    val trimCount: Int
) : (String) -> String {
    override fun invoke(line: String): String {
        if (line.trim().isEmpty()) return line
        return "  " + line.drop(trimCount)
    }
}
