/*
 * Writes AMF3 values as a DataOutputStream that also serves as an ObjectOutput. Its writeObject
 * passes each value to AmfWriter.writeValue along with the EncoderContext and ObjectCreator given
 * at construction, which are the same for every call.
 */
package com.quanoria.app.uv.downloader.support.amf;

import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

public final class Amf3Writer extends DataOutputStream implements ObjectOutput {

	private final EncoderContext references;
	private final ObjectCreator creator;

	public Amf3Writer(final OutputStream os, final EncoderContext references, final ObjectCreator creator) {
		super(os);
		this.references = references;
		this.creator = creator;
	}

	public void writeObject(final Object o) throws IOException {
		AmfWriter.writeValue(this, o, false, this.references, this.creator);
	}

}
