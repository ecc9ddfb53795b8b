/*
 * Lists the downloadable geo data resources. Each has a display label, a file name on disk and a
 * short key.
 */
package com.belnovo.diodos.model;

public enum GeoResourceType {
    GEOIP("GeoIP", "GeoIP.dat", "geoip"),
    GEOSITE("GeoSite", "GeoSite.dat", "geosite"),
    MMDB("MMDB", "geoip.metadb", "mmdb"),
    ASN("ASN", "ASN.mmdb", "asn"),
    MRS_BUNDLE("MRS", "BundleMRS.7z", "mrs-bundle");
    
    public final String label;
    public final String fileName;
    public final String key;

    GeoResourceType(String label, String fileName, String key) {
        this.label = label;
        this.fileName = fileName;
        this.key = key;
    }
}
