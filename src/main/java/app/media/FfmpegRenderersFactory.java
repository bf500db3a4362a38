/*
 * Builds the player's renderers by letting the NextRenderersFactory base class fill the list, then swapping the
 * first renderer whose class is exactly MediaCodecVideoRenderer for DolbyVisionVideoRenderer at the same index, so
 * renderer order is unchanged. The replacement overrides two hooks. supportsFormat rates a format's support
 * and records in dolbyVisionOnHevc whether a Dolby Vision profile 7 stream passed only when
 * checked as HEVC. getDecoderInfos reads that flag to return HEVC decoders, so it relies on supportsFormat having run for
 * the same format first. H.264 formats with a known profile get a second support check whose
 * result can replace the first.
 */
package app.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renderers factory that replaces the platform video renderer with
 * {@link DolbyVisionVideoRenderer}, which plays Dolby Vision profile 7 through the HEVC
 * decoder and accepts hardware H.264 decoders for common AVC profiles.
 */
final class FfmpegRenderersFactory extends io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory {

    FfmpegRenderersFactory(Context context) {
        super(context);
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON);
    }

    private static final String TAG = "ShellFrames";

    @Override
    protected AudioSink buildAudioSink(
            Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build();
    }

    @Override
    protected void buildVideoRenderers(
            Context context,
            int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            Handler eventHandler,
            VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList out) {
        // Only the renderers added by the base call are searched.
        int videoInsert = out.size();
        super.buildVideoRenderers(
                context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                allowedVideoJoiningTimeMs,
                out);
        // The exact class comparison leaves any subclass of MediaCodecVideoRenderer in place, and the method returns
        // after the first replacement, so at most one renderer is swapped.
        for (int i = videoInsert; i < out.size(); i++) {
            if (out.get(i).getClass() == MediaCodecVideoRenderer.class) {
                // Replacing in place keeps the video renderer at the index the base chose relative
                // to any FFmpeg renderers; the codec factory comes from getCodecAdapterFactory(), not from the
                // arguments.
                out.set(
                        i,
                        new DolbyVisionVideoRenderer(
                                context,
                                getCodecAdapterFactory(),
                                mediaCodecSelector,
                                allowedVideoJoiningTimeMs,
                                enableDecoderFallback,
                                eventHandler,
                                eventListener,
                                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
                return;
            }
        }
        // Reached only when the base added no renderer of exactly class MediaCodecVideoRenderer; out then keeps the
        // base contents.
        Log.w(TAG, "no platform video renderer to replace; FFmpeg ordering unchanged");
    }

    /**
     * Platform video renderer that decodes Dolby Vision profile 7 as HEVC and trusts a
     * hardware H.264 decoder for known AVC profiles its profile list does not report.
     */
    static final class DolbyVisionVideoRenderer extends MediaCodecVideoRenderer {

        /** Whether the current Dolby Vision profile 7 stream is decoded by the HEVC decoder. */
        private boolean dolbyVisionOnHevc;
        /** Whether the hardware H.264 trust has been logged. */
        private boolean trustLogged;

        DolbyVisionVideoRenderer(
                Context context,
                MediaCodecAdapter.Factory codecFactory,
                MediaCodecSelector mediaCodecSelector,
                long allowedVideoJoiningTimeMs,
                boolean enableDecoderFallback,
                Handler eventHandler,
                VideoRendererEventListener eventListener,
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
         * Matches only when the MIME sampleMimeType is video/dolby-vision and the codec string codecs begins with
         * dvhe.07 or dvh1.07, ignoring case; for example DVHE.07.06 matches, while dvhe.08.06 and
         * a null codecs do not.
         */
        static boolean isDolbyVisionProfile7(Format format) {
            if (!"video/dolby-vision".equals(format.sampleMimeType)) return false;
            String codec = format.codecs;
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
         * Gates the second check in supportsFormat: the format must be video/avc, carry a known profile, and
         * have scored level 3 in the first check.
         */
        private static boolean isAvcCandidate(int capabilities, Format format) {
            if (!"video/avc".equals(format.sampleMimeType)) {
                return false;
            }
            if (!isKnownAvcProfile(format.codecs)) {
                return false;
            }
            // Only formats that the first check reported with support level 3.
            return RendererCapabilities.getFormatSupport(capabilities) == C.FORMAT_EXCEEDS_CAPABILITIES;
        }

        @Override
        protected List getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format, boolean requiresSecureDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            // The base list is always fetched first, so its exceptions propagate even for Dolby
            // Vision formats.
            List result = super.getDecoderInfos(mediaCodecSelector, format, requiresSecureDecoder);
            // Profile 7 plays its HDR10 base layer on the HEVC decoder.
            if (isDolbyVisionProfile7(format) && dolbyVisionOnHevc) {
                Log.i(
                        TAG,
                        "Dolby Vision 7 (" + format.codecs + ") on the HEVC decoder: HDR10 base layer");
                // The flag reflects the latest supportsFormat call on this renderer; when it is set, the base
                // list is dropped and the selector's HEVC decoders go through getDecoderInfosSortedByFullFormatSupport with the
                // original format.
                return MediaCodecUtil.getDecoderInfosSortedByFullFormatSupport(
                        mediaCodecSelector.getDecoderInfos("video/hevc", requiresSecureDecoder, false), format);
            }
            return result;
        }

        @Override
        protected int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException {
            int captured = super.supportsFormat(mediaCodecSelector, format);
            if (isDolbyVisionProfile7(format)) {
                // Cleared for every profile 7 format so that an earlier stream's HEVC decision
                // never carries over; only the path below sets it again.
                dolbyVisionOnHevc = false;
                // Not handled as Dolby Vision: check the same stream as HEVC.
                if (RendererCapabilities.getFormatSupport(captured) != C.FORMAT_HANDLED) {
                    int trusted =
                            super.supportsFormat(
                                    mediaCodecSelector,
                                    format.buildUpon().setSampleMimeType("video/hevc").setCodecs(null).build());
                    // Only level 4 for the HEVC variant is accepted; any other result falls
                    // through to return captured.
                    if (RendererCapabilities.getFormatSupport(trusted) == C.FORMAT_HANDLED) {
                        dolbyVisionOnHevc = true;
                        return trusted;
                    }
                }
            } else if (isAvcCandidate(captured, format)) {
                // Check again without the codec string, so the profile list is not consulted.
                int platform =
                        super.supportsFormat(
                                mediaCodecSelector,
                                format.buildUpon().setCodecs(null).build());
                boolean handled = (RendererCapabilities.getFormatSupport(platform) == C.FORMAT_HANDLED);
                boolean hardwareAccelerated = (RendererCapabilities.getHardwareAccelerationSupport(platform)
                        == RendererCapabilities.HARDWARE_ACCELERATION_SUPPORTED);
                // The second answer replaces captured only when its getFormatSupport level is 4 and its getHardwareAccelerationSupport value
                // is 64; otherwise captured stands.
                if (handled && hardwareAccelerated) {
                    // trustLogged is never reset, so only the first trusted H.264 format per
                    // renderer instance is logged.
                    if (!trustLogged) {
                        trustLogged = true;
                        Log.i(
                                TAG,
                                "hardware H.264 decoder trusted despite its profile list ("
                                        + format.codecs
                                        + ", "
                                        + format.width
                                        + "x"
                                        + format.height
                                        + ")");
                    }
                    return platform;
                }
            }
            return captured;
        }
    }
}
