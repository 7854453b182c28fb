/*
 * Serializes primitive values and raw bit fields into a PacketBuffer's backing ByteBuffer, in big-
 * or little-endian order. Byte-level writes go through checkBuffer, drop any pending bit offset
 * and use the ByteBuffer's relative puts. WriteBits instead patches single bits with absolute
 * get/put and then moves Position and BitPosition itself. A small scratch buffer encodes ints so
 * that only their low-order bytes can be emitted, and its byte order must stay in step with the
 * PacketBuffer's endianness. The static default order applies only to writers constructed after
 * GlobalEndiannes is called.
 */
package com.brametor.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EndianBinaryWriter {
	final private static int TempBufferCapacity = 8;
	private static ByteOrder globalEndiannes = ByteOrder.BIG_ENDIAN;
	private PacketBuffer buffer;
	/**
	 * Scratch space reused by the partial-int writes; its order must equal the byte order those
	 * writes branch on.
	 */
	private ByteBuffer tempBuffer;

	public static void GlobalEndiannes(ByteOrder globalEndiannes) {
		EndianBinaryWriter.globalEndiannes = globalEndiannes;
	}

	public EndianBinaryWriter(PacketBuffer buffer) {
		this.buffer = buffer;
		this.buffer.Buffer().order(globalEndiannes);
		this.tempBuffer = ByteBuffer.allocate(TempBufferCapacity);
		this.tempBuffer.order(globalEndiannes);
	}

	public PacketBuffer Buffer() {
		return this.buffer;
	}

	public void Buffer(PacketBuffer buffer) {
		this.buffer = buffer;
		// Keeps the scratch order matching the new target, which Write(int, int) relies on; a null
		// buffer is accepted here but makes the next write throw in checkBuffer.
		if (buffer != null)
			this.tempBuffer.order(buffer.Endianness());
	}

	public ByteOrder Endianness() {
		return this.buffer.Endianness();
	}

	public void Endianness(ByteOrder endiannes) {
		this.buffer.Endianness(endiannes);
		this.tempBuffer.order(endiannes);
	}

	public void Seek(int offset, Origin origin) {
		switch (origin) {
		case FILE_BEGIN:
			// Offsets past the end clamp to ActualSize; every Seek also clears the bit offset.
			this.buffer.Position(offset > this.buffer.ActualSize() ? this.buffer.ActualSize() : offset);
			this.buffer.BitPosition(0);
			break;

		case FILE_END:
			// Counts back from the end: with ActualSize 10 and offset 3 the position becomes 7; an
			// offset larger than the size lands at 0.
			this.buffer.Position((offset > this.buffer.ActualSize()) ? 0 : (this.buffer.ActualSize() - offset));
			this.buffer.BitPosition(0);
			break;

		case FILE_CURRENT:
			// Relative move, clamped to the range 0..ActualSize.
			int pos = this.buffer.Position() + offset;
			if (pos < 0)
				pos = 0;
			if (pos > this.buffer.ActualSize())
				pos = this.buffer.ActualSize();

			this.buffer.Position(pos);
			this.buffer.BitPosition(0);
			break;
		}
	}

	public void SeekBits(int offset, Origin origin) {
		int byteOffset = 0;
		int bitOffset = 0;

		switch (origin) {
		case FILE_BEGIN:
			byteOffset = offset / 8;
			bitOffset = offset % 8;
			break;

		case FILE_END:
			// Rounds the bit distance up to whole bytes, then steps forward inside that byte: with
			// ActualSize 10 and offset 13, byteOffset is 10 - 2 = 8 and bitOffset 8 - 5 = 3, i.e.
			// absolute bit 67 = 80 - 13.
			byteOffset = this.buffer.ActualSize() - (offset + 7) / 8;
			bitOffset = 8 - offset % 8;
			// A whole-byte offset yields 8 - 0 = 8, folded back to 0.
			if (bitOffset == 8)
				bitOffset = 0;
			break;

		case FILE_CURRENT:
			// Works on the absolute bit index: byte 2, bit 6 plus 5 bits is bit 27, so byte 3, bit
			// 3.
			byteOffset = (this.buffer.Position() * 8 + this.buffer.BitPosition() + offset) / 8;
			bitOffset = (this.buffer.Position() * 8 + this.buffer.BitPosition() + offset) % 8;
			break;
		}

		// Targets before the start collapse to bit 0; targets at or past the end go to the end
		// with no bit offset.
		if (byteOffset < 0 || bitOffset < 0) {
			byteOffset = 0;
			bitOffset = 0;
		}
		if (byteOffset >= this.buffer.ActualSize()) {
			byteOffset = this.buffer.ActualSize();
			bitOffset = 0;
		}

		this.buffer.Position(byteOffset);
		this.buffer.BitPosition(bitOffset);
	}

	public void Write(byte value) throws Exception {
		checkBuffer(1);
		this.buffer.BitPosition(0);
		this.buffer.Buffer().put(value);
	}

	public void Write(boolean booleanValue) throws Exception {
		checkBuffer(1);
		this.buffer.BitPosition(0);
		byte value = (byte) (booleanValue ? 1 : 0);
		this.buffer.Buffer().put(value);
	}

	public void Write(short value) throws Exception {
		checkBuffer(2);
		this.buffer.BitPosition(0);
		this.buffer.Buffer().putShort(value);
	}

	public void Write(int value) throws Exception {
		checkBuffer(4);
		this.buffer.BitPosition(0);
		this.buffer.Buffer().putInt(value);
	}

	public void Write(int value, int countWriteBytes) throws Exception {
		checkBuffer(countWriteBytes);
		this.buffer.BitPosition(0);
		((Buffer) this.tempBuffer).position(0);
		((Buffer) this.tempBuffer).limit(4);
		// putInt uses the scratch buffer's own order, which the branch below assumes equals the
		// PacketBuffer's endianness.
		this.tempBuffer.putInt(value);
		if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
			((Buffer) this.tempBuffer).position(4 - countWriteBytes);
			this.buffer.Buffer().put(this.tempBuffer);
		} else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
			((Buffer) this.tempBuffer).position(0);
			((Buffer) this.tempBuffer).limit(countWriteBytes);
			this.buffer.Buffer().put(this.tempBuffer);
		}
	}

	public void Write(int value, int countWriteBytes, ByteOrder byteOrder) throws Exception {
		checkBuffer(countWriteBytes);

		// Temporarily overrides the scratch order for this one call and restores it afterwards, so
		// later Write(int, int) calls still see the buffer's order.
		ByteOrder orig = this.tempBuffer.order();
		this.tempBuffer.order(byteOrder);

		this.buffer.BitPosition(0);
		((Buffer) this.tempBuffer).position(0);
		((Buffer) this.tempBuffer).limit(4);
		this.tempBuffer.putInt(value);
		if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
			((Buffer) this.tempBuffer).position(4 - countWriteBytes);
			this.buffer.Buffer().put(this.tempBuffer);
		} else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
			((Buffer) this.tempBuffer).position(0);
			((Buffer) this.tempBuffer).limit(countWriteBytes);
			this.buffer.Buffer().put(this.tempBuffer);
		}

		if (!byteOrder.equals(orig)) {
			this.tempBuffer.order(orig);
		}
	}

	public void Write(long longValue) throws Exception {
		checkBuffer(8);
		this.buffer.BitPosition(0);
		this.buffer.Buffer().putLong(longValue);
	}

	public void Write(float value) throws Exception {
		checkBuffer(4);
		this.buffer.BitPosition(0);
		this.buffer.Buffer().putFloat(value);
	}

	public void Write(double value) throws Exception {
		checkBuffer(8);
		this.buffer.BitPosition(0);
		this.buffer.Buffer().putDouble(value);
	}

	/**
	 * checkBuffer only checks room in the target; the source range is checked by ByteBuffer.put.
	 */
	public void Write(byte[] bytes, int offset, int countWriteBytes) throws Exception {
		checkBuffer(countWriteBytes);
		this.buffer.BitPosition(0);
		this.buffer.Buffer().put(bytes, offset, countWriteBytes);
	}

	public void WriteBits(long value, int countBits) throws Exception {
		// Counts the bytes touched from the current byte: bit offset 5 plus 6 bits needs (5 + 6 +
		// 7) / 8 = 2 bytes.
		int requiredSize = (this.buffer.BitPosition() + countBits + 7) / 8;

		checkBuffer(requiredSize);

		// The helpers use absolute get/put and leave the cursor alone, so it is advanced here from
		// the saved byte position.
		int bytePosition = this.buffer.Position();
		int bitPosition = this.buffer.BitPosition();

		if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
			writeBitsBigEndian(value, countBits);
		} else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
			writeBitsLittleEndian(value, countBits);
		}

		// Both steps read the bit offset from before the write: offset 5 plus 6 bits advances one
		// byte and leaves bit offset 3.
		this.buffer.Position(bytePosition + (this.buffer.BitPosition() + countBits) / 8);
		this.buffer.BitPosition((this.buffer.BitPosition() + countBits) % 8);
	}

	private void checkBuffer(int length) throws Exception {
		if (this.buffer == null)
			throw new Exception("EndianBinaryWriter::checkBuffer: byte array is NULL");

		if (this.buffer.Position() + length > this.buffer.ActualSize())
			throw new Exception(String.format(
					"EndianBinaryWriter::checkBuffer: outbound size nRequiredSize %d, buffer.Position() %d, buffer.ActualSize() %d",
					length, this.buffer.Position(), this.buffer.ActualSize()));
	}

	/**
	 * Bits are numbered from the most significant bit of each byte; walking from the last target
	 * bit back to the first while shifting value right puts the field's top bit first, so 0b110 in
	 * 3 bits at offset 0 sets the byte's top bits to 110.
	 */
	private void writeBitsBigEndian(long value, int countBits) {
		int startPosition = this.buffer.Position() * 8 + this.buffer.BitPosition();
		for (int i = startPosition + countBits - 1; i >= startPosition; --i) {
			int byteIndex = i / 8;
			int bitIndex = 7 - (i % 8);
			int bit = ((int) ((value & 1) << bitIndex));
			value >>>= 1;
			int b = this.buffer.Buffer().get(byteIndex) & 0xFF;
			// Clears only the target bit (masked bit XOR byte) before OR-ing in the new one, so
			// neighbouring bits survive.
			b = ((1 << bitIndex) & b) ^ b;
			this.buffer.Buffer().put(byteIndex, (byte) (b | bit));
		}
	}

	/**
	 * Same bit numbering, but walking forward puts the value's lowest bit first: 0b110 in 3 bits
	 * gives 011 in the top bits.
	 */
	private void writeBitsLittleEndian(long value, int countBits) {
		int startPosition = this.buffer.Position() * 8 + this.buffer.BitPosition();
		for (int i = startPosition; i < startPosition + countBits; ++i) {
			int byteIndex = i / 8;
			int bitIndex = 7 - (i % 8);
			int bit = ((int) ((value & 1) << bitIndex));
			value >>>= 1;
			int b = this.buffer.Buffer().get(byteIndex) & 0xFF;
			b = ((1 << bitIndex) & b) ^ b;
			this.buffer.Buffer().put(byteIndex, (byte) (b | bit));
		}
	}
}
