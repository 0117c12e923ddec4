/*
 * Provides one mixer, and a dynamic proxy answers its every method. getLine yields another proxy
 * acting as a SourceDataLine. open remembers the audio format, and write sleeps as long as its
 * bytes would take to play, then reports them all written. Other calls get a fixed value chosen by
 * their return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device on machines without one, so that MMAPI's MIDI players open and play:
 * a mixer whose lines take audio and drop it at the rate it would play.
 */
public class NullMixerProvider extends MixerProvider {
    /**
     * The empty braces make an anonymous subclass, because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null", "tests", "drops audio", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) device(Mixer.class);
    }

    private static Object device(Class<?> type) {
        return Proxy.newProxyInstance(NullMixerProvider.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            // Until open passes a format, 44.1 kHz 16-bit stereo is assumed, which means 4-byte
            // frames.
            private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                Class<?> result = method.getReturnType();
                if (name.equals("open") && args != null && args[0] instanceof AudioFormat) {
                    this.format = (AudioFormat) args[0];
                } else if (name.equals("getLine")) {
                    return device(SourceDataLine.class);
                } else if (name.endsWith("LineInfo")) {
                    // With no argument, or for the source-line queries, one SourceDataLine info is
                    // reported; target queries with an argument get none, so only output lines are
                    // offered.
                    return args == null || args.length == 0 || name.startsWith("getSource") ? new Line.Info[] {new Line.Info(SourceDataLine.class)} : new Line.Info[0];
                } else if (name.equals("write")) {
                    int length = ((Integer) args[2]).intValue();
                    // The sleep is bytes × 1000 / (frame size × frame rate): 4096 bytes in 4-byte
                    // frames at 44100 Hz sleep about 23 ms.
                    Thread.sleep((long) (length * 1000L / (this.format.getFrameSize() * this.format.getFrameRate())));
                    return Integer.valueOf(length);
                }
                if (result == AudioFormat.class) {
                    return this.format;
                } else if (result == Mixer.Info.class) {
                    return INFO;
                } else if (result == boolean.class) {
                    // Every boolean query answers true except isControlSupported, so the line
                    // reports itself open and active but offers no controls.
                    return Boolean.valueOf(!name.equals("isControlSupported"));
                } else if (result == int.class) {
                    // Every int query gets 4096, such as a buffer size or a count of available
                    // bytes.
                    return Integer.valueOf(4096);
                } else if (result == long.class) {
                    return Long.valueOf(0);
                } else if (result == float.class) {
                    return Float.valueOf(0);
                } else if (name.equals("getControls")) {
                    return new javax.sound.sampled.Control[0];
                }
                // Void methods such as start, stop and close fall through to null and do nothing.
                return null;
            }
        });
    }
}
