/*
 * Covers the media pieces wired into ReactExoplayerView: its renderer list, the Dolby Vision video
 * renderer's decoder choice, the audio sink's float handling and the ranged HTTP data source. Each
 * test gets a fresh 5 MiB RangeServer and two hardware decoders, HEVC and AVC, registered through
 * ShadowMediaCodecList; tests that change the codec list reset it and clear the media3 decoder
 * cache themselves. RangeServer logs each request as path, Range header and a third field that
 * stays null here because no request headers are passed.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import app.media.FfmpegRenderersFactory.DolbyVisionVideoRenderer;
import app.shell.RangeServer;

import com.brentvatne.exoplayer.DataSourceUtil;
import com.brentvatne.exoplayer.ReactExoplayerView;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The video player's parts, through the player stand-in with the hooks that ShellReactPackage sets. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private RangeServer server;
  private ReactExoplayerView player;

  @Before
  public void setUp() throws Exception {
    server = new RangeServer(5 * 1024 * 1024);
    // Created before the player so the hooks the package sets on ReactExoplayerView, such as
    // renderersFactoryProvider, are in place when the player is built.
    new ShellReactPackage();
    addDecoder("c2.test.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true, CodecProfileLevel.HEVCProfileMain10);
    addDecoder("c2.test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, true, CodecProfileLevel.AVCProfileBaseline);
    // media3 caches decoder lists per format, so the cache is cleared after the shadow list
    // changes; otherwise a list found by an earlier test could be reused.
    MediaCodecUtil.clearDecoderInfoCache();
    player = new ReactExoplayerView(context);
  }

  @After
  public void tearDown() {
    player.getPlayer().release();
    server.close();
    ShadowMediaCodecList.reset();
  }

  private static void addDecoder(String name, String mime, boolean hardware, int profile) {
    CodecProfileLevel level = new CodecProfileLevel();
    level.profile = profile;
    // One level value serves both MIME types by OR-ing the HEVC and AVC level constants.
    level.level = CodecProfileLevel.HEVCMainTierLevel51 | CodecProfileLevel.AVCLevel51;
    MediaFormat format = MediaFormat.createVideoFormat(mime, 3840, 2160);
    // The hardware flag and the software-only flag are always set opposite, which the
    // hardware-only AVC test relies on.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
        .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
        .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setProfileLevels(new CodecProfileLevel[] {level})
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
            .build())
        .build());
  }

  private List<Class<?>> rendererClasses() {
    List<Class<?>> classes = new ArrayList<>();
    for (int i = 0; i < player.getPlayer().getRendererCount(); i++) classes.add(player.getPlayer().getRenderer(i).getClass());
    return classes;
  }

  @Test
  public void playerRenderersHoldDolbyVisionRendererWherePlatformVideoRendererStood() {
    List<Class<?>> expected = new ArrayList<>();
    NextRenderersFactory plain = new NextRenderersFactory(context);
    plain.setExtensionRendererMode(1);
    for (Renderer r : plain.createRenderers(new Handler(Looper.getMainLooper()), new VideoRendererEventListener() {},
        new AudioRendererEventListener() {}, cues -> {}, metadata -> {})) expected.add(r.getClass());
    // The expected list is the plain factory's output with DolbyVisionVideoRenderer put at the
    // index of MediaCodecVideoRenderer, so any other difference in count or order fails.
    int index = expected.indexOf(MediaCodecVideoRenderer.class);
    assertTrue(index >= 0);
    expected.set(index, DolbyVisionVideoRenderer.class);
    assertEquals(expected, rendererClasses());
  }

  @Test
  public void audioSinkFollowsFloatOutputFlag() {
    FfmpegRenderersFactory factory = (FfmpegRenderersFactory) ReactExoplayerView.renderersFactoryProvider.apply(context);
    Format floatPcm = new Format.Builder().setSampleMimeType("audio/raw").setPcmEncoding(C.ENCODING_PCM_FLOAT)
        .setChannelCount(2).setSampleRate(48000).build();
    // With both flags true the sink takes two-channel 48 kHz float PCM directly; with both false
    // it accepts it only through transcoding.
    assertEquals(AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY, factory.buildAudioSink(context, true, true).getFormatSupport(floatPcm));
    assertEquals(AudioSink.SINK_FORMAT_SUPPORTED_WITH_TRANSCODING, factory.buildAudioSink(context, false, false).getFormatSupport(floatPcm));
  }

  private DolbyVisionVideoRenderer renderer() {
    for (int i = 0; i < player.getPlayer().getRendererCount(); i++) {
      if (player.getPlayer().getRenderer(i) instanceof DolbyVisionVideoRenderer) {
        return (DolbyVisionVideoRenderer) player.getPlayer().getRenderer(i);
      }
    }
    throw new AssertionError();
  }

  private static Format video(String mime, String codecs) {
    return new Format.Builder().setSampleMimeType(mime).setCodecs(codecs).build();
  }

  private List<String> decoders(Format format) throws Exception {
    List<String> names = new ArrayList<>();
    for (Object info : renderer().getDecoderInfos(MediaCodecSelector.DEFAULT, format, false)) names.add(((MediaCodecInfo) info).name);
    return names;
  }

  @Test
  public void dolbyVisionProfile7PlaysOnHevcDecoder() throws Exception {
    Format dv7 = video("video/dolby-vision", "dvhe.07.06");
    assertEquals(C.FORMAT_HANDLED, RendererCapabilities.getFormatSupport(renderer().supportsFormat(dv7)));
    // No Dolby Vision decoder is registered, so the profile 7 stream is handled only by routing it
    // to the HEVC decoder added in setUp.
    assertEquals(List.of("c2.test.hevc.decoder"), decoders(dv7));
  }

  @Test
  public void dolbyVisionProfile7StaysUnsupportedWithoutHevcDecoder() throws Exception {
    // Removing every decoder and clearing the cache leaves no HEVC decoder, so support drops to
    // FORMAT_UNSUPPORTED_SUBTYPE and no decoder is listed.
    ShadowMediaCodecList.reset();
    MediaCodecUtil.clearDecoderInfoCache();
    Format dv7 = video("video/dolby-vision", "dvhe.07.06");
    assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, RendererCapabilities.getFormatSupport(renderer().supportsFormat(dv7)));
    assertTrue(decoders(dv7).isEmpty());
  }

  @Test
  public void codecRules() {
    // An upper-case DVH1 prefix is accepted, the 08 variant is rejected, and so is a 07 string
    // whose MIME type is not video/dolby-vision.
    assertTrue(DolbyVisionVideoRenderer.isDolbyVisionProfile7(video("video/dolby-vision", "DVH1.07.06")));
    assertFalse(DolbyVisionVideoRenderer.isDolbyVisionProfile7(video("video/dolby-vision", "dvhe.08.06")));
    assertFalse(DolbyVisionVideoRenderer.isDolbyVisionProfile7(video("video/hevc", "dvhe.07.06")));
    assertTrue(DolbyVisionVideoRenderer.isKnownAvcProfile("avc3.4D401E"));
    assertFalse(DolbyVisionVideoRenderer.isKnownAvcProfile("avc1.6"));
    assertFalse(DolbyVisionVideoRenderer.isKnownAvcProfile("hvc1.64001F"));
  }

  @Test
  public void knownAvcProfileIsTrustedOnHardwareOnly() throws Exception {
    // The AVC decoder advertises only baseline profile, yet this known avc1 string is still
    // reported handled and hardware accelerated.
    int high = renderer().supportsFormat(video("video/avc", "avc1.64001F"));
    assertEquals(C.FORMAT_HANDLED, RendererCapabilities.getFormatSupport(high));
    assertEquals(RendererCapabilities.HARDWARE_ACCELERATION_SUPPORTED, RendererCapabilities.getHardwareAccelerationSupport(high));
    // An avc1 string outside the known set gets no such allowance and exceeds the decoder's
    // capabilities.
    int unknown = renderer().supportsFormat(video("video/avc", "avc1.6E001F"));
    assertEquals(C.FORMAT_EXCEEDS_CAPABILITIES, RendererCapabilities.getFormatSupport(unknown));
    // With only a software AVC decoder even the known profile exceeds capabilities, so the
    // allowance holds for hardware decoders only.
    ShadowMediaCodecList.reset();
    addDecoder("c2.soft.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false, CodecProfileLevel.AVCProfileBaseline);
    MediaCodecUtil.clearDecoderInfoCache();
    int software = renderer().supportsFormat(video("video/avc", "avc1.64001F"));
    assertEquals(C.FORMAT_EXCEEDS_CAPABILITIES, RendererCapabilities.getFormatSupport(software));
  }

  @Test
  public void playerPlaysUrlThroughRangeSource() throws Exception {
    player.setSrc(Uri.parse(server.url("/play.mp4")), Map.of());
    // Playback starts asynchronously, so this polls up to 200 times at 25 ms, about 5 seconds, for
    // the first request.
    for (int i = 0; i < 200 && server.requests.isEmpty(); i++) Thread.sleep(25);
    assertEquals("/play.mp4 bytes=0-2097151 null", server.requests.get(0));
  }

  private byte[] read(DataSpec spec) throws Exception {
    // The finally block closes the source even when open or read throws.
    DataSource source = DataSourceUtil.getDefaultDataSourceFactory(context, Map.of()).createDataSource();
    try {
      source.open(spec);
      return androidx.media3.datasource.DataSourceUtil.readToEnd(source);
    } finally {
      source.close();
    }
  }

  @Test
  public void rangeSourceReadsParallelRangesInOrder() throws Exception {
    assertArrayEquals(server.data, read(new DataSpec(Uri.parse(server.url("/v.mp4")))));
    List<String> requests = new ArrayList<>(server.requests);
    // The three ranges are fetched in parallel and may arrive in any order; string sorting matches
    // byte order here because the starts 0, 2097152 and 4194304 begin with different digits.
    requests.sort(null);
    // 5 MiB is 5242880 bytes, so 2 MiB ranges give 0-2097151, 2097152-4194303 and a last 1 MiB
    // range 4194304-5242879.
    assertEquals(List.of("/v.mp4 bytes=0-2097151 null", "/v.mp4 bytes=2097152-4194303 null", "/v.mp4 bytes=4194304-5242879 null"), requests);
    // Bytes 3000000 to 4499999 span the second and third ranges and must come back as exactly that
    // slice.
    byte[] part = read(new DataSpec.Builder().setUri(server.url("/v.mp4")).setPosition(3_000_000).setLength(1_500_000).build());
    assertArrayEquals(Arrays.copyOfRange(server.data, 3_000_000, 4_500_000), part);
  }

  @Test
  public void redirectTargetIsRememberedAndForgottenWhenItFails() throws Exception {
    server.redirects.put("/r.mp4", "/t.mp4");
    Uri uri = Uri.parse(server.url("/r.mp4"));
    read(new DataSpec(uri));
    server.requests.clear();
    assertArrayEquals(server.data, read(new DataSpec(uri)));
    // The second read goes straight to the remembered /t.mp4 target.
    assertFalse(server.requests.toString().contains("/r.mp4"));
    server.redirects.put("/t.mp4", null);
    server.redirects.put("/r.mp4", "/u.mp4");
    server.requests.clear();
    assertArrayEquals(server.data, read(new DataSpec(uri)));
    // The remembered target is tried first and fails, then the original URL is requested again and
    // its new redirect to /u.mp4 is followed.
    assertEquals(List.of("/t.mp4 bytes=0-2097151 null", "/r.mp4 bytes=0-2097151 null", "/u.mp4 bytes=0-2097151 null"),
        server.requests.subList(0, 3));
  }

  @Test
  public void sourceWithoutContentRangeIsReadPlainly() throws Exception {
    server.ignoreRange = true;
    assertArrayEquals(server.data, read(new DataSpec(Uri.parse(server.url("/p.mp4")))));
    // The first ranged request is answered without a range, so the source reads the file with one
    // more request carrying no Range header.
    assertEquals(List.of("/p.mp4 bytes=0-2097151 null", "/p.mp4 null null"), server.requests);
  }
}
