/*
 * Decodes the fixed four-byte payload of an AVC video descriptor (tag 40) into profile, three
 * constraint flags, five compatibility bits, level and two picture flags. It also packs profile,
 * flag byte and level into a single ProfileLevel integer. The buffer must be positioned at the
 * payload start, and the method reads exactly 32 bits.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsAvcVideoDescriptor extends TsDescriptor
{
    public boolean Avc24HourPicture;
    public int CompatibleFlags;
    public boolean ConstraintSet0;
    public boolean ConstraintSet1;
    public boolean ConstraintSet2;
    public int Level;
    public int Profile;
    public int ProfileLevel;
    public boolean StillPresent;

    public TsAvcVideoDescriptor()
    {
        super(40);
    }

    public boolean DecodeDescriptor(PacketBuffer buffer, int size) throws Exception
    {
        // The payload length is fixed, so any other size is rejected before anything is read, and
        // the caller repositions the buffer.
        if (size != 4) {
            FileLog.Log(4, "TsAvcVideoDescriptor::DecodeDescriptor: payload size %d must be 4", new Object[]{Integer.valueOf(size)});
            return false;
        }
        EndianBinaryReader reader = new EndianBinaryReader(buffer);
        this.Profile = (int) reader.ReadBits(8);
        this.ConstraintSet0 = reader.ReadBits(1) != 0;
        this.ConstraintSet1 = reader.ReadBits(1) != 0;
        this.ConstraintSet2 = reader.ReadBits(1) != 0;
        this.CompatibleFlags = (int) reader.ReadBits(5);
        this.Level = (int) reader.ReadBits(8);
        // ProfileLevel holds the profile in bits 16-23, the constraint/compatible byte in bits
        // 8-15 and the level in bits 0-7. For example, profile 100 with no flags and level 40
        // gives 100<<16 = 6553600, plus 40 = 6553640.
        this.ProfileLevel = this.Profile << 16;
        this.ProfileLevel |= ((this.ConstraintSet0 ? 128 : 0) | (this.ConstraintSet1 ? 64 : 0) | (this.ConstraintSet2 ? 32 : 0) | this.CompatibleFlags) << 8;
        this.ProfileLevel |= this.Level;
        this.StillPresent = reader.ReadBits(1) != 0;
        this.Avc24HourPicture = reader.ReadBits(1) != 0 ? true : false;
        // The six reserved bits are read and discarded so that all four payload bytes are
        // consumed.
        reader.ReadBits(6);
        return true;
    }
}
