// Stand-in for the engine's cross-loader object reference: an object kept serialized and rebuilt with the class loader of whoever takes it.
package com.sap.engine.interfaces.cross;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * A reference to an object bound by one component and read by another: a serializable object is
 * kept as its serialized bytes and rebuilt by {@link #toObject(ClassLoader)} with the reader's
 * class loader; any other object is handed out as it is.
 */
public class ObjectReferenceImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] mm_serialized;
    private final transient Object mm_object;

    public ObjectReferenceImpl(Object object) throws IOException {
        if (object instanceof Serializable) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(b);
            out.writeObject(object);
            out.close();
            mm_serialized = b.toByteArray();
            mm_object = null;
        } else {
            mm_serialized = null;
            mm_object = object;
        }
    }

    /** The object, rebuilt with classes of the loader (null: the calling thread's context loader). */
    public Object toObject(final ClassLoader loader) throws IOException, ClassNotFoundException {
        if (mm_serialized == null) {
            if (mm_object == null) {
                throw new NotSerializableException("The referenced object did not travel: it is not serializable");
            }
            return mm_object;
        }
        final ClassLoader l = loader != null ? loader : Thread.currentThread().getContextClassLoader();
        InputStream in = new ByteArrayInputStream(mm_serialized);
        ObjectInputStream objects = new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, l);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        try {
            return objects.readObject();
        } finally {
            objects.close();
        }
    }

    public Object toObject() throws IOException, ClassNotFoundException {
        return toObject(null);
    }
}
