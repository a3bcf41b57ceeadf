package com.quanoria.app.uv.downloader.support.tag;

/**
 * Splits the first byte of an FLV video tag: frame type in the high nibble, codec id in the low
 * one. A signed byte or -1 gives values in 0..15.
 */
public final class TagTypeCodec
{
    public static int codecId(final int firstByte)
    {
        return firstByte & 0x0F;
    }

    public static int frameType(final int firstByte)
    {
        return (firstByte >> 4) & 0x0F;
    }

    private TagTypeCodec()
    {
    }
}
