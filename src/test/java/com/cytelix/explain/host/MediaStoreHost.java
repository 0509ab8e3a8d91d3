/*
 * Fills external storage for a Robolectric run with one-colour PNG files, which it encodes itself,
 * and MP4 files, which an ffmpeg process writes. It then registers a MediaProvider and scans the
 * storage root. Each video's width, height and duration are also registered, keyed by absolute
 * path, with the MediaMetadataRetriever and MediaPlayer shadows, because those shadows do not read
 * the files. The static clock sTime is shared by image and video, so modified times follow the
 * order in which setUp creates the files.
 */
package com.cytelix.explain.host;

import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The device's media store for a run: registers the stand-in media provider, fills the external storage
 * with photos (PNG) and videos (MP4 made by Debian's ffmpeg) and feeds Robolectric's MediaMetadataRetriever
 * and MediaPlayer shadows what a device's decoders would report for those videos.
 */
public final class MediaStoreHost {
    /**
     * Each image or video call adds 60 s before stamping, so the first file gets start + 60000,
     * the second start + 120000, and so on. Every later file looks newer however quickly it was
     * written.
     */
    private static long sTime = System.currentTimeMillis();

    private MediaStoreHost() {
    }

    /** DCIM/Camera: 2 photos and 2 videos; Pictures/Screenshots: 1 photo; the app's own folder (ignored): 1 photo. */
    public static MediaProvider setUp() throws IOException, InterruptedException {
        File root = Environment.getExternalStorageDirectory();
        File camera = new File(root, "DCIM/Camera");
        // Written first, so it has the oldest modified time of all six files.
        image(new File(root, "SpeedPiaoquanVideo/cover.png"), 64, 64, 0xFF808080);
        image(new File(root, "Pictures/Screenshots/Screenshot_0001.png"), 360, 640, 0xFF4CAF50);
        // Calls alternate video and photo, so in DCIM/Camera VID_0002 is the oldest and IMG_0001
        // the newest. This video is portrait (180x320), while VID_0001 is landscape.
        video(new File(camera, "VID_0002.mp4"), 180, 320, 2000);
        image(new File(camera, "IMG_0002.png"), 480, 640, 0xFFF0A03D);
        video(new File(camera, "VID_0001.mp4"), 320, 180, 3000);
        image(new File(camera, "IMG_0001.png"), 640, 480, 0xFF3D7CF0);
        // The provider is created only after every file exists, and the scan then covers the whole
        // root.
        MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        provider.scan(root);
        return provider;
    }

    /** A one-colour PNG photo; each file made is newer than the one before. */
    public static File image(File file, int width, int height, int argb) throws IOException {
        file.getParentFile().mkdirs();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            // A PNG row is one filter-type byte, left 0 for no filtering, followed by 4 bytes per
            // pixel. A width of 64 gives 257 bytes.
            byte[] row = new byte[1 + width * 4];
            for (int x = 0; x < width; x++) {
                // The ARGB int is reordered into PNG's R, G, B, A byte order, and the unsigned
                // shift isolates alpha.
                row[1 + x * 4] = (byte) (argb >> 16);
                row[2 + x * 4] = (byte) (argb >> 8);
                row[3 + x * 4] = (byte) argb;
                row[4 + x * 4] = (byte) (argb >>> 24);
            }
            // The same row is repeated once per line. Closing the DeflaterOutputStream finishes
            // the zlib stream before raw is read for IDAT.
            for (int y = 0; y < height; y++) z.write(row);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The fixed 8-byte PNG signature.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(width);
            h.writeInt(height);
            // Bit depth 8, colour type 6 (RGBA), then compression, filter and interlace methods,
            // all 0.
            h.write(new byte[]{8, 6, 0, 0, 0});
            // PNG requires IHDR first and IEND last.
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
        }
        file.setLastModified(sTime += 60_000);
        return file;
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length field.
        crc.update(type.getBytes());
        crc.update(data);
        out.writeInt(data.length);
        // writeBytes keeps the low byte of each char, which is enough for the ASCII chunk type.
        out.writeBytes(type);
        out.write(data);
        // The cast keeps the low 32 bits of the unsigned CRC value.
        out.writeInt((int) crc.getValue());
    }

    /** A one-colour MP4 with a tone for its sound, made by ffmpeg; the retriever and player shadows learn its size and duration. */
    public static File video(File file, int width, int height, int durationMs) throws IOException, InterruptedException {
        file.getParentFile().mkdirs();
        // Picture and tone share one duration in seconds, so 2000 ms becomes "2.0". The frame rate
        // is 5.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "color=c=0x3D7CF0:s=" + width + "x" + height + ":d=" + (durationMs / 1000.0) + ":r=5",
                "-f", "lavfi", "-i", "sine=f=330:d=" + (durationMs / 1000.0),
                "-c:v", "mpeg4", "-pix_fmt", "yuv420p", "-c:a", "aac", file.getAbsolutePath()).inheritIO().start();
        // inheritIO sends ffmpeg's errors to the test output, and any non-zero exit stops setup.
        if (ffmpeg.waitFor() != 0) throw new IOException("ffmpeg failed for " + file);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // Duration in ms, with 0 as the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        file.setLastModified(sTime += 60_000);
        return file;
    }
}
