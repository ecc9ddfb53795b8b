/*
 * Rule kinds offered when a rule is added or edited; displayName is the keyword written as the
 * first field of the rule text, and FINAL is the catch-all rule that takes only a target.
 */
package com.belnovo.diodos.model

enum class RuleAction(val displayName: String) {
    DOMAIN("DOMAIN"),
    DOMAIN_SUFFIX("DOMAIN-SUFFIX"),
    DOMAIN_KEYWORD("DOMAIN-KEYWORD"),
    DOMAIN_REGEX("DOMAIN-REGEX"),
    GEOSITE("GEOSITE"),
    GEOIP("GEOIP"),
    IP_CIDR("IP-CIDR"),
    IP_CIDR6("IP-CIDR6"),
    SRC_IP_CIDR("SRC-IP-CIDR"),
    SRC_PORT("SRC-PORT"),
    DST_PORT("DST-PORT"),
    PROCESS_NAME("PROCESS-NAME"),
    PROCESS_PATH("PROCESS-PATH"),
    RULE_SET("RULE-SET"),
    FINAL("MATCH")
}
