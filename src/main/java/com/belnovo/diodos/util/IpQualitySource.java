/*
 * Three choices; declaration order fixes each constant's ordinal, and ALL keeps that order, which
 * is the order IpQualityLookup asks them in. Each source builds its own request and reads its own
 * reply format into an answer; a reply that lacks the fields a verdict needs gives null.
 */
package com.belnovo.diodos.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;

import org.json.JSONObject;

/** Which public API the IP quality probe queries. */
public enum IpQualitySource {
    /** Reports the network type of the ASN or company, and privacy flags. */
    IP_LOCATE {
        @Override
        public Request buildRequest(String ip) {
            return request("https://www.iplocate.io/api/lookup/" + ip);
        }

        @Override
        public IpQualityLookup.Answer parse(String body, String ip) {
            JSONObject json = object(body);
            if (json == null) return null;
            JSONObject privacy = json.optJSONObject("privacy");
            JSONObject asn = json.optJSONObject("asn");
            JSONObject company = json.optJSONObject("company");
            if (privacy == null && asn == null && company == null) return null;
            String reported = company != null ? company.optString("type") : "";
            if (reported.isEmpty() && asn != null) reported = asn.optString("type");
            IpType type = typeOf(reported);
            if (type == null && privacy != null && privacy.optBoolean("is_hosting")) type = IpType.HOSTING;
            String organization = company != null ? blankToNull(company.optString("name")) : null;
            if (organization == null && asn != null) organization = blankToNull(asn.optString("name"));
            return new IpQualityLookup.Answer(new IpQuality(ip, this, type, organization,
                    asn != null ? asnNumber(asn.opt("asn")) : null,
                    privacy != null && privacy.optBoolean("is_proxy"),
                    privacy != null && privacy.optBoolean("is_vpn"),
                    privacy != null && privacy.optBoolean("is_tor"),
                    privacy != null && privacy.optBoolean("is_abuser")), type == null);
        }
    },
    /** Reports risk flags only; the type is inferred from the mobile and datacenter flags. */
    IP_QUERY {
        @Override
        public Request buildRequest(String ip) {
            return request("https://api.ipquery.io/" + ip + "?format=json");
        }

        @Override
        public IpQualityLookup.Answer parse(String body, String ip) {
            JSONObject json = object(body);
            if (json == null) return null;
            JSONObject risk = json.optJSONObject("risk");
            if (risk == null) return null;
            JSONObject isp = json.optJSONObject("isp");
            IpType type = risk.optBoolean("is_mobile") ? IpType.MOBILE
                    : risk.optBoolean("is_datacenter") ? IpType.HOSTING : IpType.RESIDENTIAL;
            return new IpQualityLookup.Answer(new IpQuality(ip, this, type,
                    isp != null ? blankToNull(isp.optString("org")) : null,
                    isp != null ? asnNumber(isp.opt("asn")) : null,
                    risk.optBoolean("is_proxy"),
                    risk.optBoolean("is_vpn"),
                    risk.optBoolean("is_tor"),
                    risk.optInt("risk_score") >= 75), true);
        }
    },
    /** Reports the company and ASN types and the usual flags. */
    IP_API_IS {
        @Override
        public Request buildRequest(String ip) {
            return request("https://api.ipapi.is/?q=" + ip);
        }

        @Override
        public IpQualityLookup.Answer parse(String body, String ip) {
            JSONObject json = object(body);
            if (json == null || json.has("error")) return null;
            JSONObject company = json.optJSONObject("company");
            JSONObject asn = json.optJSONObject("asn");
            if (company == null && asn == null) return null;
            IpType type = json.optBoolean("is_mobile") ? IpType.MOBILE : null;
            if (type == null && company != null) type = typeOf(company.optString("type"));
            if (type == null && asn != null) type = typeOf(asn.optString("type"));
            if (type == null && json.optBoolean("is_datacenter")) type = IpType.HOSTING;
            String organization = company != null ? blankToNull(company.optString("name")) : null;
            if (organization == null && asn != null) organization = blankToNull(asn.optString("org"));
            return new IpQualityLookup.Answer(new IpQuality(ip, this, type, organization,
                    asn != null ? asnNumber(asn.opt("asn")) : null,
                    json.optBoolean("is_proxy"),
                    json.optBoolean("is_vpn"),
                    json.optBoolean("is_tor"),
                    json.optBoolean("is_abuser")), type == null);
        }
    };

    /** Every source, in the order they are asked. */
    public static final List<IpQualitySource> ALL = Collections.unmodifiableList(Arrays.asList(values()));

    /** The request that asks this source about ip. */
    public abstract Request buildRequest(String ip);

    /** Reads this source's reply about ip; null when it carries no verdict. */
    public abstract IpQualityLookup.Answer parse(String body, String ip);

    static Request request(String url) {
        return new Request.Builder().url(url).header("Accept", "application/json").build();
    }

    static JSONObject object(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    static String blankToNull(String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    /** "isp" is residential, "hosting" hosting, "business" and "education" business. */
    static IpType typeOf(String reported) {
        if (reported == null) return null;
        switch (reported.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "isp":
            case "residential":
                return IpType.RESIDENTIAL;
            case "mobile":
                return IpType.MOBILE;
            case "hosting":
            case "datacenter":
                return IpType.HOSTING;
            case "business":
            case "education":
            case "government":
                return IpType.BUSINESS;
            default:
                return null;
        }
    }

    /** An ASN given as 13335 or "AS13335". */
    static Integer asnNumber(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            String digits = ((String) value).trim().replaceFirst("(?i)^AS", "");
            try {
                return Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
