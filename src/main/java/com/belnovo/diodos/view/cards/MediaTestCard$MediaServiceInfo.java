/*
 * One streaming or AI service the media test card offers: the name MediaTestManager knows it by
 * and a short description.
 */
package com.belnovo.diodos.view.cards;

public final class MediaTestCard$MediaServiceInfo {
    public final String name;
    public final String description;

    public MediaTestCard$MediaServiceInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
