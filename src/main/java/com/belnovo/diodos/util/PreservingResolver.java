/*
 * SnakeYAML resolver that turns only a narrow set of plain scalars into booleans, integers,
 * floats, merge keys and nulls. Everything else, timestamps included, stays a string.
 */
package com.belnovo.diodos.util;

import java.util.regex.Pattern;

import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.resolver.Resolver;

public final class PreservingResolver extends Resolver {

    // Minimal and safe regex
    public static final Pattern BOOL_PATTERN =
            Pattern.compile("^(?:true|True|TRUE|false|False|FALSE)$");
    /**
     * Decimal only with no leading zeros, so 007 and 0x1F stay strings.
     */
    public static final Pattern INT_PATTERN =
            Pattern.compile("^[-+]?(?:0|[1-9][0-9]*)$");
    /**
     * Digits must follow the point and end nonzero, so 0.5 resolves while 1.0, 1. and 1e5 stay
     * strings.
     */
    public static final Pattern FLOAT_PATTERN =
            Pattern.compile("^[-+]?(?:0|[1-9][0-9]*)\\.(?:[0-9]*[1-9])$");

    @Override
    public final void addImplicitResolvers() {
        addImplicitResolver(Tag.BOOL, BOOL_PATTERN, "tTfF");
        addImplicitResolver(Tag.INT, INT_PATTERN, "-+0123456789");
        addImplicitResolver(Tag.FLOAT, FLOAT_PATTERN, "-+0123456789");
        addImplicitResolver(Tag.MERGE, MERGE, "<");
        addImplicitResolver(Tag.NULL, NULL, "~nN\0");
        addImplicitResolver(Tag.NULL, EMPTY, null);

        // DO NOT add TIMESTAMP, VALUE, YAML patterns
    }
}
