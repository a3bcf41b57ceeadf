package com.quanoria.app.uv.downloader.support.serialization;

import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.model.Traits;

import java.io.Externalizable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names classes by their Java name and writes their public fields; typed objects read stay
 * Traits.
 */
public final class DefaultObjectCreator implements ObjectCreator {

    public String getClassName(final Externalizable object) {
        return object.getClass().getName();
    }

    public Traits getTraits(final Object object) {
        final Traits traits = new Traits(object.getClass().getName());
        for (final Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    traits.members.put(field.getName(), field.get(object));
                } catch (final IllegalAccessException e) {
                    // a public field of a class that is not public is left out
                }
            }
        }
        return traits;
    }

    /**
     * Returns a new instance of the named class if it is Externalizable, else null.
     */
    public Externalizable newExternalizable(final String className) {
        try {
            final Class<?> clazz = Class.forName(className, false, DefaultObjectCreator.class.getClassLoader());
            if (Externalizable.class.isAssignableFrom(clazz)) {
                return (Externalizable) clazz.getDeclaredConstructor().newInstance();
            }
        } catch (final ReflectiveOperationException e) {
            // no such class, or it cannot be made
        }
        return null;
    }

    public Object newObject(final Traits traits) {
        return traits;
    }
}
