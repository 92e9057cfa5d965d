/*
 * A Robolectric shadow for SharedMemory that lets a region be created under a name containing
 * slashes. It swaps each '/' for '_' and then hands off to ShadowSharedMemory.nCreate.
 */
package com.iflytek.plugin.speech;

import android.os.SharedMemory;
import android.system.ErrnoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSharedMemory;

import java.io.FileDescriptor;

/**
 * Shared memory (under MemoryFile) may be named with a path, as on a device; Robolectric's shadow
 * names its backing temp file after it, which can't hold a '/'
 */
@Implements(SharedMemory.class)
public class ShadowPathSharedMemory extends ShadowSharedMemory {

    /**
     * The size passes through unchanged and only the name is altered. As a result, names that
     * differ only by '/' versus '_' end up with the same backing name.
     */
    @Implementation
    protected static FileDescriptor nCreate(String name, int size) throws ErrnoException {
        return ShadowSharedMemory.nCreate(name.replace('/', '_'), size);
    }
}
