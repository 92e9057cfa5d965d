package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for libVLC's Media: only the URI is kept; options and decoder settings go unused.
 */
public class Media {

    public interface EventListener {
    }

    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setEventListener(EventListener listener) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    public void release() {
    }
}
