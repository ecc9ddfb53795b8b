/*
 * kotlinx.serialization serializer that writes a UUID as its toString text and reads it back with
 * UUID.fromString.
 */
package com.belnovo.diodos.service.util;

import java.util.UUID;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;

/** Serializes [[UUID]] as a string. */
public final class UUIDSerializer implements KSerializer<UUID> {
    public final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING.INSTANCE);

    @Override
    public void serialize(Encoder encoder, UUID value) {
        String uuid = value.toString();
        encoder.encodeString(uuid);
    }

    @Override
    public UUID deserialize(Decoder decoder) {
        // Text that is not in UUID form makes fromString throw IllegalArgumentException, which
        // fails the whole decode.
        return UUID.fromString(decoder.decodeString());
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return this.descriptor;
    }
}
