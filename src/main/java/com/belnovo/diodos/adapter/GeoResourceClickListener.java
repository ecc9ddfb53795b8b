/*
 * Click listener that hands the GeoResource in f$1 to one of two callbacks held by the
 * STUNServerAdapter in f$0. $r8$classId picks the callback: 0 invokes selectedServer, and any
 * other value invokes onServerSelected.
 */
package com.belnovo.diodos.adapter;

import android.view.View;

import com.belnovo.diodos.model.GeoResource;

import kotlin.jvm.functions.Function1;

public final class GeoResourceClickListener implements View.OnClickListener {
    public final int $r8$classId;
    public final STUNServerAdapter f$0;
    public final GeoResource f$1;

    public GeoResourceClickListener(STUNServerAdapter adapter, GeoResource geoResource, int i) {
        this.$r8$classId = i;
        this.f$0 = adapter;
        this.f$1 = geoResource;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                ((Function1) this.f$0.getSelectedServer()).invoke(this.f$1);
                break;
            default:
                ((Function1) this.f$0.getOnServerSelected()).invoke(this.f$1);
                break;
        }
    }
}
