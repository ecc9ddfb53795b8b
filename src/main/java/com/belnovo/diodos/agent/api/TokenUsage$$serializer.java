/*
 * Serializer for TokenUsage with three required int elements at indexes 0 to 2. deserialize reads
 * them either in sequence or by reported index, records which ones arrived in a bit mask, and
 * passes the mask to TokenUsage's checking constructor. serialize always writes all three in index
 * order. The single INSTANCE and its descriptor are both built in the static block.
 */
package com.belnovo.diodos.agent.api;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class TokenUsage$$serializer implements GeneratedSerializer {
    public static final TokenUsage$$serializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        TokenUsage$$serializer tokenUsage$$serializer = new TokenUsage$$serializer();
        INSTANCE = tokenUsage$$serializer;
        // The element count 3 must match the addElement calls below. The order of those calls
        // fixes indexes 0, 1 and 2, which decode and encode both rely on.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.belnovo.diodos.agent.api.TokenUsage", tokenUsage$$serializer, 3);
        // The false argument marks each element as not optional, so every one must be present.
        pluginGeneratedSerialDescriptor.addElement("promptTokens", false);
        pluginGeneratedSerialDescriptor.addElement("completionTokens", false);
        pluginGeneratedSerialDescriptor.addElement("totalTokens", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    private TokenUsage$$serializer() {}

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] childSerializers() {
        IntSerializer intSerializer = IntSerializer.INSTANCE;
        return new KSerializer[]{intSerializer, intSerializer, intSerializer};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public final TokenUsage deserialize(Decoder decoder) {
        int totalTokens;
        int promptTokens;
        int completionTokens;
        int seenMask;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        int seen = 0;
        // Sequential mode means the decoder supplies every element in order. All three are read
        // directly and the mask is set to 7 without tracking.
        if (beginStructure.decodeSequentially()) {
            int decodedPrompt = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 0);
            int decodedCompletion = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 1);
            totalTokens = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 2);
            completionTokens = decodedCompletion;
            promptTokens = decodedPrompt;
            seenMask = 7;
        } else {
            boolean reading = true;
            int decodedPrompt = 0;
            int decodedCompletion = 0;
            int decodedTotal = 0;
            while (reading) {
                int decodeElementIndex = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
                // -1 is CompositeDecoder.DECODE_DONE and ends the loop.
                if (decodeElementIndex == -1) {
                    reading = false;
                } else if (decodeElementIndex == 0) {
                    decodedPrompt = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 0);
                    // Each element sets its own bit. A repeated key overwrites the value and
                    // leaves the bit set, so input with only promptTokens and totalTokens yields
                    // seen = 1 | 4 = 5.
                    seen |= 1;
                } else if (decodeElementIndex == 1) {
                    decodedCompletion = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 1);
                    seen |= 2;
                } else {
                    // Any index outside 0 to 2 is rejected with UnknownFieldException.
                    if (decodeElementIndex != 2) {
                        throw new UnknownFieldException(decodeElementIndex);
                    }
                    decodedTotal = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 2);
                    seen |= 4;
                }
            }
            totalTokens = decodedTotal;
            promptTokens = decodedPrompt;
            completionTokens = decodedCompletion;
            seenMask = seen;
        }
        // The structure is closed before construction, so the missing-field check runs only after
        // the input has been fully consumed.
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        // A mask of 7 passes; any other mask makes the constructor throw.
        return new TokenUsage(seenMask, promptTokens, completionTokens, totalTokens);
    }

    public final void serialize(Encoder encoder, TokenUsage value) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        // All three elements are always written, so encoded output passes the mask check when it
        // is decoded again.
        beginStructure.encodeIntElement(pluginGeneratedSerialDescriptor, 0, value.promptTokens);
        beginStructure.encodeIntElement(pluginGeneratedSerialDescriptor, 1, value.completionTokens);
        beginStructure.encodeIntElement(pluginGeneratedSerialDescriptor, 2, value.totalTokens);
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public void serialize(Encoder encoder, Object obj) {
        // Untyped entry point; a non-TokenUsage argument fails with ClassCastException.
        serialize(encoder, (TokenUsage) obj);
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public KSerializer[] typeParametersSerializers() {
        // TokenUsage has no type parameters, so the array is empty.
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
