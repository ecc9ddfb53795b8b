/*
 * Carries kotlinx-serializable core models across a Parcel: ParcelEncoder writes each value in
 * declaration order and ParcelDecoder reads them back in the same order, so both sides must use
 * the same serializer. Lists of Parcelables travel as a count followed by the items.
 */
package com.belnovo.diodos.core.util

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

@OptIn(ExperimentalSerializationApi::class)
object Parcelizer {
    /**
     * Every element is written, defaults included, so the decoder can read sequentially. Booleans,
     * shorts and chars go as ints, enums as their ordinal, and a nullable value is preceded by 1
     * (present) or 0 (null).
     */
    class ParcelEncoder(private val parcel: Parcel) : AbstractEncoder() {
        override val serializersModule: SerializersModule = EmptySerializersModule()

        override fun shouldEncodeElementDefault(descriptor: SerialDescriptor, index: Int): Boolean = true

        override fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder {
            parcel.writeInt(collectionSize)
            return this
        }

        override fun encodeNotNullMark() = parcel.writeInt(1)
        override fun encodeNull() = parcel.writeInt(0)
        override fun encodeBoolean(value: Boolean) = parcel.writeInt(if (value) 1 else 0)
        override fun encodeByte(value: Byte) = parcel.writeByte(value)
        override fun encodeShort(value: Short) = parcel.writeInt(value.toInt())
        override fun encodeInt(value: Int) = parcel.writeInt(value)
        override fun encodeLong(value: Long) = parcel.writeLong(value)
        override fun encodeFloat(value: Float) = parcel.writeFloat(value)
        override fun encodeDouble(value: Double) = parcel.writeDouble(value)
        override fun encodeChar(value: Char) = parcel.writeInt(value.code)
        override fun encodeString(value: String) = parcel.writeString(value)
        override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = parcel.writeInt(index)
    }

    /**
     * Reads what ParcelEncoder wrote. The second constructor takes the id R8 gave the merged
     * encoder/decoder class; 0 is this decoder, and encoding goes through ParcelEncoder.
     */
    class ParcelDecoder(private val parcel: Parcel) : AbstractDecoder() {
        constructor(parcel: Parcel, classId: Int) : this(parcel) {
            require(classId == 0) { "ParcelDecoder only decodes; use ParcelEncoder" }
        }

        private var elementCount = 0
        private var elementIndex = 0

        override val serializersModule: SerializersModule = EmptySerializersModule()

        override fun decodeSequentially(): Boolean = true

        override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder =
            ParcelDecoder(parcel).also { it.elementCount = descriptor.elementsCount }

        override fun decodeCollectionSize(descriptor: SerialDescriptor): Int =
            parcel.readInt().also { elementCount = it }

        override fun decodeElementIndex(descriptor: SerialDescriptor): Int =
            if (elementIndex < elementCount) elementIndex++ else CompositeDecoder.DECODE_DONE

        override fun decodeNotNullMark(): Boolean = parcel.readInt() != 0
        override fun decodeBoolean(): Boolean = parcel.readInt() != 0
        override fun decodeByte(): Byte = parcel.readByte()
        override fun decodeShort(): Short = parcel.readInt().toShort()
        override fun decodeInt(): Int = parcel.readInt()
        override fun decodeLong(): Long = parcel.readLong()
        override fun decodeFloat(): Float = parcel.readFloat()
        override fun decodeDouble(): Double = parcel.readDouble()
        override fun decodeChar(): Char = parcel.readInt().toChar()
        override fun decodeString(): String = parcel.readString()!!
        override fun decodeEnum(enumDescriptor: SerialDescriptor): Int = parcel.readInt()
    }

    /** Writes the size, then each item in place. */
    fun writeToParcelSlice(list: List<Parcelable>, parcel: Parcel, flags: Int) {
        parcel.writeInt(list.size)
        for (item in list) {
            item.writeToParcel(parcel, flags)
        }
    }

    /**
     * Reads a list written by writeToParcelSlice. The first allocation is capped at chunkSize, so
     * a bogus size read from a broken parcel does not allocate it all up front.
     */
    fun <T> createListFromParcelSlice(creator: Parcelable.Creator<T>, parcel: Parcel, chunkSize: Int): List<T> {
        val size = parcel.readInt()
        val list = ArrayList<T>(minOf(size, chunkSize).coerceAtLeast(0))
        repeat(size) {
            list.add(creator.createFromParcel(parcel))
        }
        return list
    }
}
