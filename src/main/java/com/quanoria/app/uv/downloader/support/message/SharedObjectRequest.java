package com.quanoria.app.uv.downloader.support.message;

/**
 * One shared object event: its type, the name it concerns, and its value (an Object[] of
 * arguments for a send). Two events are equal when type and name are.
 */
public final class SharedObjectRequest {

    public final int type;

    public final String name;

    public final Object value;

    public SharedObjectRequest(final int type) {
        this(type, null, null);
    }

    public SharedObjectRequest(final int type, final String name, final Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof SharedObjectRequest)) {
            return false;
        }
        final SharedObjectRequest other = (SharedObjectRequest) object;
        return this.type == other.type && (this.name == null ? other.name == null : this.name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return 31 * this.type + (this.name == null ? 0 : this.name.hashCode());
    }
}
