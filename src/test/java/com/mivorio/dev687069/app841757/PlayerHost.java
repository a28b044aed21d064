package com.mivorio.dev687069.app841757;

import android.media.MediaMetadataRetriever;
import com.mivorio.dev687069.app841757.stubs.StubServer;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for playback: Robolectric's MediaPlayer plays only the sources that the run
 * describes, so this describes them as a device finds them. A file, opened by its descriptor (an
 * asset) or served under the stub server's /files/, plays as long as its MP3 frames last; the
 * stub server's live stream has no end. Other addresses can't be played. The same files' ID3v1
 * tags are what MediaMetadataRetriever reads from them.
 */
final class PlayerHost {
    static final String STREAM = "http://localhost:" + StubServer.PORT + "/stream";
    /** Layer III bitrates in kbit/s by the frame header's index, MPEG-1 and MPEG-2/2.5. */
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private PlayerHost() {
    }

    static void install() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            byte[] mp3 = read(fd, offset);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new MediaInfo(duration(mp3), 0));
            describe(DataSource.toDataSource(key), mp3);
            return key;
        });
        Path files = Paths.get("stubs/server/files");
        try (Stream<Path> all = Files.walk(files)) {
            for (Path file : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                String address = "http://localhost:" + StubServer.PORT + "/files/"
                        + files.relativize(file).toString().replace(" ", "%20");
                byte[] mp3 = Files.readAllBytes(file);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), new MediaInfo(duration(mp3), 0));
                describe(DataSource.toDataSource(address), mp3);
            }
        }
        MediaInfo live = new MediaInfo(-1, 0);
        live.events.clear();
        live.scheduleInfoAtOffset(Integer.MAX_VALUE, 0, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), live);
    }

    /** What the descriptor holds from the offset on; the descriptor stays open for the player. */
    private static byte[] read(FileDescriptor fd, long offset) {
        try {
            FileChannel file = new FileInputStream(fd).getChannel();
            ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(file.size() - offset, 1 << 20));
            file.read(bytes, offset);
            return bytes.array();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How long the MP3 at the start of the bytes plays: the samples of its frames, in ms. */
    static int duration(byte[] mp3) {
        return frames(mp3)[1];
    }

    /** Tells Robolectric's MediaMetadataRetriever the artist, album and year of the ID3v1 tag after the frames. */
    private static void describe(DataSource source, byte[] mp3) {
        int at = frames(mp3)[0];
        if (at + 128 <= mp3.length && mp3[at] == 'T' && mp3[at + 1] == 'A' && mp3[at + 2] == 'G') {
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    MediaMetadataRetriever.METADATA_KEY_YEAR};
            int[] offsets = {33, 63, 93};
            int[] lengths = {30, 30, 4};
            for (int i = 0; i < keys.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], field(mp3, at + offsets[i], lengths[i]));
            }
        }
    }

    private static String field(byte[] tag, int offset, int length) {
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
    }

    /** Where the MP3 frames at the start of the bytes end, and how long they play in ms. */
    private static int[] frames(byte[] mp3) {
        int at = mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3'
                ? 10 + ((mp3[6] & 0x7F) << 21 | (mp3[7] & 0x7F) << 14 | (mp3[8] & 0x7F) << 7 | mp3[9] & 0x7F) : 0;
        long samples = 0;
        int rate = 1;
        // Frame headers: 11 sync bits, the version, layer III; frames end where they stop.
        while (at + 4 <= mp3.length && (mp3[at] & 0xFF) == 0xFF && (mp3[at + 1] & 0xE6) == 0xE2
                && (mp3[at + 2] >> 2 & 3) != 3 && (mp3[at + 2] >> 4 & 0x0F) != 0 && (mp3[at + 2] >> 4 & 0x0F) != 15) {
            boolean mpeg1 = (mp3[at + 1] & 0x18) == 0x18;
            int frameSamples = mpeg1 ? 1152 : 576;
            rate = SAMPLE_RATES[mp3[at + 2] >> 2 & 3] >> (mpeg1 ? 0 : (mp3[at + 1] & 0x18) == 0x10 ? 1 : 2);
            int kbps = BITRATES[mpeg1 ? 0 : 1][mp3[at + 2] >> 4 & 0x0F];
            at += frameSamples / 8 * kbps * 1000 / rate + (mp3[at + 2] >> 1 & 1);
            samples += frameSamples;
        }
        return new int[] {at, (int) (samples * 1000 / rate)};
    }
}
