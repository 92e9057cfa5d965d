package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for libVLC's MediaPlayer: no native player. It plays a clip of {@link #LENGTH} ms by
 * the main looper's clock and sends libVLC's events, with their numbers, on the main looper:
 * play gives the video layout (IVLCVout.Callback.onNewLayout), SeekableChanged, PausableChanged,
 * Playing (state 3), then PositionChanged every {@link #TICK} ms; pause gives Paused (4); stop
 * gives Stopped (5) and ESDeleted; the end of the clip gives EndReached (6) and ESDeleted; a local
 * file that does not exist gives EncounteredError (7).
 */
public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;

        public final int type;
        private final boolean arg;

        Event(int type, boolean arg) {
            this.type = type;
            this.arg = arg;
        }

        public boolean getSeekable() {
            return arg;
        }

        public boolean getPausable() {
            return arg;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static final long LENGTH = 60000;
    public static final int TICK = 500;
    private static final int WIDTH = 640, HEIGHT = 360;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile Media media;
    private volatile EventListener listener;
    private volatile int state;
    private volatile long time;
    private volatile boolean released;

    /**
     * Each step adds TICK ms and sends only PositionChanged, never TimeChanged as libVLC does; at
     * 60000 ms the clip ends.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            time += TICK;
            if (time < LENGTH) {
                position();
            } else {
                time = LENGTH;
                state = 6;
                fire(Event.EndReached, false);
                fire(Event.ESDeleted, false);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    /**
     * Ignores aout and always reports success.
     */
    public boolean setAudioOutput(String aout) {
        return true;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released || media == null || state == 3) {
                    return;
                }
                if (state != 4) {
                    if ("file".equals(media.uri.getScheme()) && !new File(media.uri.getPath()).exists()) {
                        state = 7;
                        fire(Event.EncounteredError, false);
                        return;
                    }
                    time = 0;
                    for (IVLCVout.Callback cb : vout.callbacks) {
                        cb.onNewLayout(vout, WIDTH, HEIGHT, WIDTH, HEIGHT, 1, 1);
                    }
                    fire(Event.SeekableChanged, true);
                    fire(Event.PausableChanged, true);
                }
                state = 3;
                fire(Event.Playing, false);
                position();
            }
        });
    }

    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == 3) {
                    handler.removeCallbacks(advance);
                    state = 4;
                    fire(Event.Paused, false);
                }
            }
        });
    }

    public void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(advance);
                state = 5;
                fire(Event.Stopped, false);
                fire(Event.ESDeleted, false);
            }
        });
    }

    public void release() {
        released = true;
        handler.removeCallbacks(advance);
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * A fixed 60000 ms whenever a media is set, whatever the media really lasts.
     */
    public long getLength() {
        return media == null ? 0 : LENGTH;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.max(0, Math.min(time, LENGTH));
    }

    /**
     * True for any media that is set, without asking the stream.
     */
    public boolean isSeekable() {
        return media != null;
    }

    public boolean isPlaying() {
        return state == 3;
    }

    /**
     * Always -1, as if no audio track were selected.
     */
    public int getAudioTrack() {
        return -1;
    }

    /**
     * libVLC's player state: 0 nothing special, 3 playing, 4 paused, 5 stopped, 6 ended, 7 error
     */
    public int getPlayerState() {
        return state;
    }

    private void position() {
        fire(Event.PositionChanged, false);
        handler.postDelayed(advance, TICK);
    }

    private void fire(int type, boolean arg) {
        EventListener l = listener;
        if (l != null) {
            l.onEvent(new Event(type, arg));
        }
    }

    private static class Vout implements IVLCVout {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private volatile boolean attached;

        /**
         * The view is ignored and nothing is drawn on it.
         */
        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void attachViews() {
            attached = true;
            for (Callback cb : callbacks) {
                cb.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            attached = false;
            for (Callback cb : callbacks) {
                cb.onSurfacesDestroyed(this);
            }
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Both ignore their arguments and do nothing.
         */
        @Override
        public void sendMouseEvent(int action, int button, int x, int y) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
