/*
 * Reads integers, floats, byte runs and bit fields from a PacketBuffer in big- or little-endian
 * order. It tracks a byte position plus a bit offset inside the current byte. Byte reads and Seek
 * clear the bit offset, while ReadBits and SeekBits move both parts. Every read first calls
 * checkBuffer, which throws before anything moves if too few bytes remain before ActualSize.
 */
package com.brametor.common;

import java.nio.ByteOrder;

public class EndianBinaryReader
{

    /**
     * Static and read only by the constructor, so changing it affects readers created later, not
     * buffers already wrapped.
     */
    private static ByteOrder globalEndiannes = ByteOrder.BIG_ENDIAN;
    private PacketBuffer buffer;


    public EndianBinaryReader(PacketBuffer buffer)
    {
        this.buffer = buffer;
        buffer.Buffer().order(globalEndiannes);
    }

    public static void GlobalEndiannes(ByteOrder endian)
    {
        globalEndiannes = endian;
    }


    public PacketBuffer Buffer()
    {
        return this.buffer;
    }

    /**
     * Unlike the constructor, this does not apply the global byte order, so the new buffer keeps
     * its own.
     */
    public void Buffer(PacketBuffer value)
    {
        this.buffer = value;
    }

    public ByteOrder Endianness()
    {
        return this.buffer.Endianness();
    }

    public void Endianness(ByteOrder value)
    {
        this.buffer.Endianness(value);
    }


    /**
     * Clamps to the valid range and always clears the bit offset. With ActualSize 10, FILE_END
     * offset 3 gives position 7 and FILE_BEGIN offset 12 gives 10.
     */
    public void Seek(int offset, Origin type)
    {
        int nPos = 0;

        switch (type)
        {
            case FILE_BEGIN:
                nPos = (offset > buffer.ActualSize()) ? buffer.ActualSize() : offset;
                buffer.Position(nPos);
                buffer.BitPosition(0);
                break;
            case FILE_END:
                nPos = (offset > buffer.ActualSize()) ? 0 : buffer.ActualSize() - offset;
                buffer.Position(nPos);
                buffer.BitPosition(0);
                break;
            case FILE_CURRENT:
                nPos = (buffer.Position() + offset < 0) ? 0 : buffer.Position() + offset;
                nPos = (nPos > buffer.ActualSize()) ? buffer.ActualSize() : nPos;
                buffer.Position(nPos);
                buffer.BitPosition(0);
                break;
        }
    }

    /**
     * Splits a bit offset into byte and bit parts. With ActualSize 10 and FILE_END offset 13, the
     * byte is 10-2=8 and the bit is 8-5=3, which is absolute bit 67, or 80-13.
     */
    public void SeekBits(int offset, Origin type)
    {
        int nPos = 0;
        int nBitPos = 0;

        switch (type)
        {
            case FILE_BEGIN:
                nPos = offset / 8;
                nBitPos = offset % 8;
                break;
            case FILE_END:
                nPos = buffer.ActualSize() - (int)((offset + 7) / 8);
                nBitPos = 8 - (offset % 8);
                // A multiple of 8 yields 8 here, which means bit 0 of the computed byte.
                nBitPos = (nBitPos == 8) ? 0 : nBitPos;
                break;
            case FILE_CURRENT:
                nPos = (buffer.Position() * 8 + buffer.BitPosition() + offset) / 8;
                nBitPos = (buffer.Position() * 8 + buffer.BitPosition() + offset) % 8;
                break;
        }

        // Results before the start, or at or past the end, snap to a whole byte.
        if (nPos < 0)
        {
            nPos = 0;
            nBitPos = 0;
        }
        else if (nPos >= buffer.ActualSize())
        {
            nPos = buffer.ActualSize();
            nBitPos = 0;
        }
        buffer.Position(nPos);
        buffer.BitPosition(nBitPos);
    }

    public byte ReadByte() throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(1);

        // Reset bit position
        buffer.BitPosition(0);
        // Only the bit offset is cleared, so after ReadBits stops inside a byte, the next byte
        // read starts at that same byte.
        return buffer.Buffer().get();
    }

    public boolean ReadBoolean() throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(1);

        // Reset bit position
        buffer.BitPosition(0);
        return buffer.Buffer().get() != 0;
    }

    public short ReadInt16() throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(2);

        // Reset bit position
        buffer.BitPosition(0);
        return buffer.Buffer().getShort();
    }

    public int ReadInt32() throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(4);

        // Reset bit position
        buffer.BitPosition(0);
        return buffer.Buffer().getInt();
    }

    /**
     * Handles byteLength up to 4. It reads four bytes, then rewinds by 4-byteLength so the net
     * advance is byteLength. With bytes 01 02 03 04 and byteLength 3, big-endian gives
     * 0x01020304>>>8=0x010203 and little-endian gives 0x04030201&0x00FFFFFF=0x030201.
     */
    public int ReadInt32(int byteLength) throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(byteLength);

        // Reset bit position
        buffer.BitPosition(0);

        long value = buffer.Buffer().getInt() & 0xFFFFFFFFL;

        //Return buffer position to correct place
        buffer.Position(buffer.Position() - (4 - byteLength));

        // Shift bytes right
        if (buffer.Endianness().equals(ByteOrder.BIG_ENDIAN))
            value >>>= 8 * (4 - byteLength);
        else if (buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN))
            value &= 0xFFFFFFFFL >> 8 * (4 - byteLength);

        // Shorter lengths come out zero-extended, but with length 4 the cast can give a negative
        // value.
        return (int)value;
    }

    /**
     * The requested order is set after the size check and put back before returning.
     */
    public int ReadInt32(int byteLength, ByteOrder endianness) throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(byteLength);
        ByteOrder endian_o = buffer.Endianness();
        buffer.Endianness(endianness);

        // Reset bit position
        buffer.BitPosition(0);

        long value = buffer.Buffer().getInt() & 0xFFFFFFFFL;

        //Return buffer position to correct place
        buffer.Position(buffer.Position() - (4 - byteLength));

        // Shift bytes right
        if (endianness.equals(ByteOrder.BIG_ENDIAN))
            value >>>= 8 * (4 - byteLength);
        else if (endianness.equals(ByteOrder.LITTLE_ENDIAN))
            value &= 0xFFFFFFFFL >> 8 * (4 - byteLength);

        if (!endianness.equals(endian_o))
            buffer.Endianness(endian_o);

        return (int)value;
    }

    public long ReadInt64() throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(8);

        // Reset bit position
        buffer.BitPosition(0);
        return buffer.Buffer().getLong();
    }

    public float ReadSingle() throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(4);

        // Reset bit position
        buffer.BitPosition(0);
        return buffer.Buffer().getFloat();
    }

    public double ReadDouble() throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(8);

        // Reset bit position
        buffer.BitPosition(0);
        return buffer.Buffer().getDouble();
    }

    public void Read(byte[] data, int offset, int count) throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer(count);

        // Reset bit position
        buffer.BitPosition(0);

        buffer.Buffer().get(data, offset, count);
    }


    /**
     * Needs the bytes from the current one through the last touched. For example, bit offset 5
     * with count 6 needs (5+6+7)/8=2 bytes and leaves the reader one byte on, at bit 3.
     */
    public long ReadBits(int count) throws Exception
    {
        // Test if required size is available in the buffer
        checkBuffer((buffer.BitPosition() + count + 7) / 8);

        int nPos = buffer.Position();
        int nBitPos = buffer.BitPosition();

        long nBitsData;
        if (buffer.Endianness().equals(ByteOrder.BIG_ENDIAN))
            nBitsData = readBitsBigEndian(count);
        else if (buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN))
            nBitsData = readBitsLittleEndian(count);
        else
            nBitsData = 0;

        // The helpers use absolute get and never move the buffer, so the position is advanced
        // here.
        buffer.Position(nPos + (buffer.BitPosition() + count) / 8);
        buffer.BitPosition((buffer.BitPosition() + count) % 8);

        return nBitsData;
    }

    /**
     * A null buffer can only come from the setter, because the constructor dereferences it.
     */
    private void checkBuffer(int nRequiredSize) throws Exception
    {
        if (buffer == null)
        {
            throw new Exception("EndianBinaryReader::checkBuffer: byte array is NULL");
        }
        if (buffer.Position() + nRequiredSize > buffer.ActualSize())
        {
            throw new Exception(String.format("EndianBinaryReader::checkBuffer: outbound size nRequiredSize %d, buffer.Position() %d, buffer.ActualSize() %d",
                    nRequiredSize, buffer.Position(), buffer.ActualSize()));
        }
    }

    /**
     * Takes each byte from its top bit and puts the first bit read highest. So three bits of 0xC0
     * give 110, which is 6.
     */
    private long readBitsBigEndian(int count)
    {
        int nStartBit = buffer.Position() * 8 + buffer.BitPosition();
        long nResult = 0;
        int nByte;
        int nBit;

        for (int i = nStartBit; i < nStartBit + count; i++)
        {
            nByte = i / 8;
            nBit = 7 - i % 8;
            nResult = (nResult << 1) | (((buffer.Buffer().get(nByte) & 0xFF) >>> nBit) & 1);
        }
        return nResult;
    }

    /**
     * Visits the same bits in reverse, so the last bit read is highest, and the three bits of 0xC0
     * give 011, which is 3.
     */
    private long readBitsLittleEndian(int count)
    {
        int nStartBit = buffer.Position() * 8 + buffer.BitPosition();
        long nResult = 0;
        int nByte;
        int nBit;

        for (int i = nStartBit + count - 1; i >= nStartBit; i--)
        {
            nByte = i / 8;
            nBit = 7 - i % 8;
            nResult = (nResult << 1) | (((buffer.Buffer().get(nByte) & 0xFF) >>> nBit) & 1);
        }
        return nResult;
    }
}
