/*
 * Converts SubscriptionInfo to and from any kotlinx.serialization format, using one shared
 * descriptor of four optional long elements at indexes 0 to 3. On reading, either all four arrive
 * in order (decodeSequentially) or elements come by index until the decoder says it is done. Each
 * element read sets one bit in a mask, and the mask constructor zeroes whatever was absent. On
 * writing, a zero field is skipped unless the encoder asks for defaults. Because a missing field
 * decodes as 0, skipping zeros still round-trips exactly. SubscriptionInfo$CREATOR and
 * SubscriptionInfo.writeToParcel both use INSTANCE, so Parcel transfer follows these same rules.
 */
package com.belnovo.diodos.core.model;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class SubscriptionInfo$$serializer implements GeneratedSerializer<SubscriptionInfo> {

    public static final SubscriptionInfo$$serializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // INSTANCE is assigned before the descriptor is built because the descriptor constructor
        // takes the serializer itself.
        SubscriptionInfo$$serializer serializer = new SubscriptionInfo$$serializer();
        INSTANCE = serializer;
        // The element count of 4 must match the four addElement calls and the indexes 0 to 3 used
        // below.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.belnovo.diodos.core.model.SubscriptionInfo", serializer, 4);
        // Passing true marks the element optional. This matches the mask constructor, which
        // supplies 0 for any missing element.
        pluginGeneratedSerialDescriptor.addElement("upload", true);
        pluginGeneratedSerialDescriptor.addElement("download", true);
        pluginGeneratedSerialDescriptor.addElement("total", true);
        pluginGeneratedSerialDescriptor.addElement("expire", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    private SubscriptionInfo$$serializer() {
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] childSerializers() {
        LongSerializer longSerializer = LongSerializer.INSTANCE;
        // The order must follow the element indexes; here all four are longs.
        return new KSerializer[]{longSerializer, longSerializer, longSerializer, longSerializer};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public final SubscriptionInfo deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        // Every path below must reach endStructure on this same decoder.
        CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        long upload = 0;
        long download = 0;
        long total = 0;
        long expire = 0;
        int mask = 0;
        // In sequential mode the format supplies every element in index order, so all four are
        // read and mask 15 (1|2|4|8) keeps them all.
        if (beginStructure.decodeSequentially()) {
            upload = beginStructure.decodeLongElement(pluginGeneratedSerialDescriptor, 0);
            download = beginStructure.decodeLongElement(pluginGeneratedSerialDescriptor, 1);
            total = beginStructure.decodeLongElement(pluginGeneratedSerialDescriptor, 2);
            expire = beginStructure.decodeLongElement(pluginGeneratedSerialDescriptor, 3);
            mask = 15;
        } else {
            boolean reading = true;
            while (reading) {
                int decodeElementIndex = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
                // -1 is CompositeDecoder.DECODE_DONE and ends the loop. The elements may come in
                // any order or not at all.
                if (decodeElementIndex == -1) {
                    reading = false;
                } else if (decodeElementIndex == 0) {
                    upload = beginStructure.decodeLongElement(pluginGeneratedSerialDescriptor, 0);
                    // For example, input holding only download and expire gives mask 2|8 = 10, so
                    // upload and total come out as 0.
                    mask |= 1;
                } else if (decodeElementIndex == 1) {
                    download = beginStructure.decodeLongElement(pluginGeneratedSerialDescriptor, 1);
                    mask |= 2;
                } else if (decodeElementIndex == 2) {
                    total = beginStructure.decodeLongElement(pluginGeneratedSerialDescriptor, 2);
                    mask |= 4;
                } else {
                    if (decodeElementIndex != 3) {
                        // Any index beyond 3 is rejected instead of being silently skipped.
                        throw new UnknownFieldException(decodeElementIndex);
                    }
                    expire = beginStructure.decodeLongElement(pluginGeneratedSerialDescriptor, 3);
                    mask |= 8;
                }
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        return new SubscriptionInfo(mask, upload, download, total, expire);
    }

    @Override // kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(Encoder encoder, SubscriptionInfo self) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        // Unless defaults are requested, a zero field is left out. For example, upload 0 and
        // download 5 writes only download, and reading it back restores upload as 0.
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 0) || self.upload != 0) {
            beginStructure.encodeLongElement(pluginGeneratedSerialDescriptor, 0, self.upload);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || self.download != 0) {
            beginStructure.encodeLongElement(pluginGeneratedSerialDescriptor, 1, self.download);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 2) || self.total != 0) {
            beginStructure.encodeLongElement(pluginGeneratedSerialDescriptor, 2, self.total);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 3) || self.expire != 0) {
            beginStructure.encodeLongElement(pluginGeneratedSerialDescriptor, 3, self.expire);
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public KSerializer[] typeParametersSerializers() {
        // SubscriptionInfo has no type parameters, so there is nothing to serialize for them.
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
