/*
 * Converts a java.util.Date to and from one long holding epoch milliseconds, for
 * kotlinx.serialization. The private constructor makes INSTANCE the only instance.
 */
package com.belnovo.diodos.core.util;

import java.util.Date;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

public final class DateSerializer implements KSerializer<Date> {
    public static final DateSerializer INSTANCE = new DateSerializer();

    private DateSerializer() {
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return SerialDescriptorsKt.PrimitiveSerialDescriptor("Date", PrimitiveKind.LONG.INSTANCE);
    }

    @Override
    public final Date deserialize(Decoder decoder) {
        // The long is read as milliseconds since the epoch, the same value serialize writes from
        // getTime, so a round trip keeps millisecond precision.
        return new Date(decoder.decodeLong());
    }

    @Override
    public final void serialize(Encoder encoder, Date date) {
        // date must not be null, because getTime would throw a NullPointerException.
        encoder.encodeLong(date.getTime());
    }
}
