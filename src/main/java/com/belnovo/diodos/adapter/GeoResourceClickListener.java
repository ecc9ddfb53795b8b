/*
 * Click listener that hands geoResource to one of two callbacks held by the STUNServerAdapter in
 * adapter. classId picks the callback: 0 invokes selectedServer, and any
 * other value invokes onServerSelected.
 */
package com.belnovo.diodos.adapter;

import android.view.View;

import com.belnovo.diodos.model.GeoResource;

import kotlin.jvm.functions.Function1;

public final class GeoResourceClickListener implements View.OnClickListener {
    public final int classId;
    public final STUNServerAdapter adapter;
    public final GeoResource geoResource;

    public GeoResourceClickListener(STUNServerAdapter adapter, GeoResource geoResource, int classId) {
        this.classId = classId;
        this.adapter = adapter;
        this.geoResource = geoResource;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                ((Function1) this.adapter.getSelectedServer()).invoke(this.geoResource);
                break;
            default:
                ((Function1) this.adapter.getOnServerSelected()).invoke(this.geoResource);
                break;
        }
    }
}
