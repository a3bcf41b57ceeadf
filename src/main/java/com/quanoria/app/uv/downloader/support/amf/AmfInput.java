package com.quanoria.app.uv.downloader.support.amf;

import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

public final class AmfInput extends DataInputStream implements ObjectInput
{
    /** The stream. */
    private final InputStream stream;

    /** The reference table. */
    private final EncoderContext refTable;

    /** The alias resolver. */
    private final ObjectCreator aliasResolver;

    /**
     * Creates a new instance using the given {@code InputStream}.
     *
     * @param s the {@code InputStream}
     * @param refTable the reference table
     * @param aliasResolver the alias resolver
     */
    public AmfInput(final InputStream s, final EncoderContext refTable, final ObjectCreator aliasResolver) {
        super(s);

        this.stream        = s;
        this.refTable      = refTable;
        this.aliasResolver = aliasResolver;
    }

    @Override
    public Object readObject() throws IOException {
        return AmfReader.readValue(this.stream, this.refTable, this.aliasResolver);
    }

}
