/*
 * Builds the player's renderers by letting the f_2 base class fill the list, then swapping the
 * first renderer whose class is exactly l_2 for DolbyVisionVideoRenderer at the same index, so
 * renderer order is unchanged. The replacement overrides two hooks. d2 rates a format's support
 * and records in dolbyVisionOnHevc whether a Dolby Vision profile 7 stream passed only when
 * checked as HEVC. X0 reads that flag to return HEVC decoders, so it relies on d2 having run for
 * the same format first. H.264 formats with a known profile get a second support check whose
 * result can replace the first.
 */
package app.media;

import T.Q_2;
import T.e_2;
import T.z_2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.exoplayer.N0_2;

import b0.F_2;
import b0.O_2;
import b0.r_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import n0.L_2;
import n0.l_2;

/**
 * Renderers factory that replaces the platform video renderer with
 * {@link DolbyVisionVideoRenderer}, which plays Dolby Vision profile 7 through the HEVC
 * decoder and accepts hardware H.264 decoders for common AVC profiles.
 */
final class FfmpegRenderersFactory extends io.github.anilbeesetti.nextlib.media3ext.ffdecoder.f_2 {

    FfmpegRenderersFactory(Context context) {
        super(context);
        q(1);
    }

    private static final String TAG = "ShellFrames";

    @Override
    protected z_2 d(
            Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new Q_2.g_2()
                .l(e_2.c)
                .n(enableFloatOutput)
                .m(enableAudioTrackPlaybackParams)
                .k();
    }

    @Override
    protected void l(
            Context context,
            int extensionRendererMode,
            F_2 mediaCodecSelector,
            boolean enableDecoderFallback,
            Handler eventHandler,
            L_2 eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList out) {
        // Only the renderers added by the base call are searched.
        int videoInsert = out.size();
        super.l(
                context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                allowedVideoJoiningTimeMs,
                out);
        // The exact class comparison leaves any subclass of l_2 in place, and the method returns
        // after the first replacement, so at most one renderer is swapped.
        for (int i = videoInsert; i < out.size(); i++) {
            if (out.get(i).getClass() == l_2.class) {
                // Replacing in place keeps the video renderer at the index the base chose relative
                // to any FFmpeg renderers; the codec factory comes from n(), not from the
                // arguments.
                out.set(
                        i,
                        new DolbyVisionVideoRenderer(
                                context,
                                n(),
                                mediaCodecSelector,
                                allowedVideoJoiningTimeMs,
                                enableDecoderFallback,
                                eventHandler,
                                eventListener,
                                50));
                return;
            }
        }
        // Reached only when the base added no renderer of exactly class l_2; out then keeps the
        // base contents.
        Log.w(TAG, "no platform video renderer to replace; FFmpeg ordering unchanged");
    }

    /**
     * Platform video renderer that decodes Dolby Vision profile 7 as HEVC and trusts a
     * hardware H.264 decoder for known AVC profiles its profile list does not report.
     */
    static final class DolbyVisionVideoRenderer extends l_2 {

        /** Whether the current Dolby Vision profile 7 stream is decoded by the HEVC decoder. */
        private boolean dolbyVisionOnHevc;
        /** Whether the hardware H.264 trust has been logged. */
        private boolean trustLogged;

        DolbyVisionVideoRenderer(
                Context context,
                r_2.b_2 codecFactory,
                F_2 mediaCodecSelector,
                long allowedVideoJoiningTimeMs,
                boolean enableDecoderFallback,
                Handler eventHandler,
                L_2 eventListener,
                int maxDroppedFramesToNotify) {
            super(
                    context,
                    codecFactory,
                    mediaCodecSelector,
                    allowedVideoJoiningTimeMs,
                    enableDecoderFallback,
                    eventHandler,
                    eventListener,
                    maxDroppedFramesToNotify);
        }

        /**
         * Matches only when the MIME o is video/dolby-vision and the codec string k begins with
         * dvhe.07 or dvh1.07, ignoring case; for example DVHE.07.06 matches, while dvhe.08.06 and
         * a null k do not.
         */
        static boolean isDolbyVisionProfile7(I.u_2 rft) {
            if (!"video/dolby-vision".equals(rft.o)) return false;
            String codec = rft.k;
            if (codec == null) return false;
            String lower = codec.toLowerCase(Locale.ROOT);
            if (lower.startsWith("dvhe.07")) {
                return true;
            }
            return lower.startsWith("dvh1.07");
        }

        /** Whether the codec string is AVC with the Baseline, Main, Extended or High profile. */
        static boolean isKnownAvcProfile(String codec) {
            // The length check keeps substring(5, 7) in range: avc1.64001F yields 64 and matches,
            // avc1.6 is rejected here, and lowercasing lets avc3.4D401E match through 4d.
            if (codec == null || codec.length() < 7) {
                return false;
            }
            String lower = codec.toLowerCase(Locale.ROOT);
            if (!lower.startsWith("avc1.") && !lower.startsWith("avc3.")) {
                return false;
            }
            String idc = lower.substring(5, 7);
            return idc.equals("42")
                    || idc.equals("4d")
                    || idc.equals("58")
                    || idc.equals("64");
        }

        /**
         * Gates the second check in d2: the format must be video/avc, carry a known profile, and
         * have scored level 3 in the first check.
         */
        private static boolean isAvcCandidate(int capabilities, I.u_2 rft) {
            if (!"video/avc".equals(rft.o)) {
                return false;
            }
            if (!isKnownAvcProfile(rft.k)) {
                return false;
            }
            // Only formats that the first check reported with support level 3.
            return N0_2.T(capabilities) == 3;
        }

        @Override
        protected List X0(F_2 mediaCodecSelector, I.u_2 rft, boolean requiresSecureDecoder)
                throws O_2.c_2 {
            // The base list is always fetched first, so its exceptions propagate even for Dolby
            // Vision formats.
            List result = super.X0(mediaCodecSelector, rft, requiresSecureDecoder);
            // Profile 7 plays its HDR10 base layer on the HEVC decoder.
            if (isDolbyVisionProfile7(rft) && dolbyVisionOnHevc) {
                Log.i(
                        TAG,
                        "Dolby Vision 7 (" + rft.k + ") on the HEVC decoder: HDR10 base layer");
                // The flag reflects the latest d2 call on this renderer; when it is set, the base
                // list is dropped and the selector's HEVC decoders go through O_2.n with the
                // original format.
                return O_2.n(
                        mediaCodecSelector.b("video/hevc", requiresSecureDecoder, false), rft);
            }
            return result;
        }

        @Override
        protected int d2(F_2 mediaCodecSelector, I.u_2 rft) throws O_2.c_2 {
            int captured = super.d2(mediaCodecSelector, rft);
            if (isDolbyVisionProfile7(rft)) {
                // Cleared for every profile 7 format so that an earlier stream's HEVC decision
                // never carries over; only the path below sets it again.
                dolbyVisionOnHevc = false;
                // Not handled as Dolby Vision: check the same stream as HEVC.
                if (N0_2.T(captured) != 4) {
                    int trusted =
                            super.d2(
                                    mediaCodecSelector,
                                    rft.b().y0("video/hevc").U(null).P());
                    // Only level 4 for the HEVC variant is accepted; any other result falls
                    // through to return captured.
                    if (N0_2.T(trusted) == 4) {
                        dolbyVisionOnHevc = true;
                        return trusted;
                    }
                }
            } else if (isAvcCandidate(captured, rft)) {
                // Check again without the codec string, so the profile list is not consulted.
                int platform =
                        super.d2(
                                mediaCodecSelector,
                                rft.b().U(null).P());
                boolean hardware = (N0_2.T(platform) == 4);
                boolean capped = (N0_2.v(platform) == 64);
                // The second answer replaces captured only when its T level is 4 and its v value
                // is 64; otherwise captured stands.
                if (hardware && capped) {
                    // trustLogged is never reset, so only the first trusted H.264 format per
                    // renderer instance is logged.
                    if (!trustLogged) {
                        trustLogged = true;
                        Log.i(
                                TAG,
                                "hardware H.264 decoder trusted despite its profile list ("
                                        + rft.k
                                        + ", "
                                        + rft.v
                                        + "x"
                                        + rft.w
                                        + ")");
                    }
                    return platform;
                }
            }
            return captured;
        }
    }
}
