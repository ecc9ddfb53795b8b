package com.belnovo.diodos.model;

import java.util.List;

/**
 * Value object grouping a list of services under an id and a string resource for its name.
 */
public final class MediaServiceCategory {
    public final String id;
    public final int nameResId;
    public final List services;

    public MediaServiceCategory(int nameResId, String id, List services) {
        this.id = id;
        this.nameResId = nameResId;
        this.services = services;
    }

    /**
     * Two categories are equal when id, nameResId and services all match, with the list compared
     * by its own equals.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaServiceCategory)) {
            return false;
        }
        MediaServiceCategory mediaServiceCategory = (MediaServiceCategory) obj;
        return this.id.equals(mediaServiceCategory.id) && this.nameResId == mediaServiceCategory.nameResId && this.services.equals(mediaServiceCategory.services);
    }

    public final int hashCode() {
        // Mixes the same three fields equals uses, so equal objects hash alike. For example, id
        // "a" (97), nameResId 1 and an empty list (1) give (97*31+1)*31+1 = 93249. Overflow wraps
        // silently.
        return this.services.hashCode() + (((this.id.hashCode() * 31) + this.nameResId) * 31);
    }

    public final String toString() {
        return "MediaServiceCategory(id=" + this.id + ", nameResId=" + this.nameResId + ", services=" + this.services + ")";
    }
}
