/*
 * SnakeYAML settings shared by the converter's YAML readers.
 */
package com.belnovo.diodos.converter

import java.util.regex.Pattern
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.resolver.Resolver

object ConverterYaml {
    private val BOOL_CORE = Pattern.compile("^(?:true|True|TRUE|false|False|FALSE)$")
    private val INT_CORE = Pattern.compile("^(?:[-+]?(?:0|[1-9][0-9_]*)|0x[0-9a-fA-F_]+)$")
    private val FLOAT_CORE = Pattern.compile(
        "^(?:[-+]?(?:\\.[0-9]+|(?:0|[1-9][0-9_]*)(?:\\.[0-9_]*)?)(?:[eE][-+]?[0-9]+)?|[-+]?\\.(?:inf|Inf|INF)|\\.(?:nan|NaN|NAN))$"
    )

    /**
     * Types plain scalars the way Clash (YAML 1.2 core schema) reads them: only true and false
     * are booleans, so yes, no, on and off stay strings; there are no timestamps or base-60
     * numbers, so 2024-01-01 and 12:30 stay text; and a number with a leading zero, such as a
     * REALITY short-id "0123", stays a string instead of turning into an octal int.
     */
    class ClashResolver : Resolver() {
        override fun addImplicitResolvers() {
            addImplicitResolver(Tag.BOOL, BOOL_CORE, "tfTF")
            addImplicitResolver(Tag.INT, INT_CORE, "-+0123456789")
            addImplicitResolver(Tag.FLOAT, FLOAT_CORE, "-+0123456789.")
            addImplicitResolver(Tag.MERGE, MERGE, "<")
            addImplicitResolver(Tag.NULL, NULL, "~nN\u0000")
            addImplicitResolver(Tag.NULL, EMPTY, null)
        }
    }
}
