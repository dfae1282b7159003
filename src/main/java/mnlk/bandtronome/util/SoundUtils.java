/*
 * Loads a WAV asset into memory and restarts playback of a static AudioTrack. readWav first lets
 * readHeader parse the format fields from the RIFF header and skip any chunks before the sample
 * data, leaving the stream positioned at the first sample byte. readWav then copies the remaining
 * bytes into a fixed buffer and trims its trailing zero bytes. The resulting SoundFile carries the
 * format fields and the sample bytes.
 */
package mnlk.bandtronome.util;

import android.content.res.AssetManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SoundUtils {

    /**
     * Plain holder filled by readHeader (format fields and dataSize) and readWav (data).
     */
    public static class SoundFile {
        public int rate, format, bits, channels, dataSize;
        public byte[] data;
    }

    private static final String TAG = SoundUtils.class.getName();
    private static final int HEADER_SIZE = 44;

    public static SoundFile readWav(final AssetManager assetManager, final String filename) {
        SoundFile soundFile = new SoundFile();
        // Fixed capacity; the bytes actually read are found afterwards only by trimming trailing
        // zeros.
        byte[] rawData = new byte[180_000];

        try {
            InputStream is = assetManager.open(filename);
            // Must run first: it consumes the header so that everything read below is sample data.
            readHeader(is, soundFile);

            BufferedInputStream bis = new BufferedInputStream(is, 2*4000);
            DataInputStream dis = new DataInputStream(bis);

            int i = 0;
            while (dis.available() > 0) {
                rawData[i] = dis.readByte();
                i++;
            }
            dis.close();
        } catch (IOException e) {
            // enjoy silence
        }

        soundFile.data = removeTrailingNullValues(rawData);
        return soundFile;
    }

    private static void readHeader(final InputStream is, SoundFile soundFile) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Assumes the canonical 44-byte layout: 12 bytes of RIFF header, then the fmt chunk, then
        // a chunk header at offset 36.
        is.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
        ((Buffer) buffer).rewind();
        ((Buffer) buffer).position(buffer.position() + 20);
        soundFile.format = buffer.getShort();
        soundFile.channels = buffer.getShort();
        soundFile.rate = buffer.getInt();
        ((Buffer) buffer).position(buffer.position() + 6);
        soundFile.bits = buffer.getShort();
        soundFile.dataSize = 0;

        // At position 36 this reads the next chunk id; inside the loop the rewind makes it read
        // offset 0 of the freshly loaded 8 bytes instead.
        while (buffer.getInt() != 0x61746164) { // "data" marker
            Log.d(TAG, "Skipping non-data chunk");
            // The chunk size follows its id; skipping that many stream bytes lands on the next
            // chunk header.
            int size = buffer.getInt();
            is.skip(size);

            ((Buffer) buffer).rewind();
            is.read(buffer.array(), buffer.arrayOffset(), 8);
            ((Buffer) buffer).rewind();
        }

        // Size field of the data chunk; it is only logged and does not limit how many bytes
        // readWav reads.
        soundFile.dataSize = buffer.getInt();

        Log.d(TAG, "rate: " + soundFile.rate);
        Log.d(TAG, "format: " + soundFile.format);
        Log.d(TAG, "bits: " + soundFile.bits);
        Log.d(TAG, "channels: " + soundFile.channels);
        Log.d(TAG, "dataSize: " + soundFile.dataSize);
    }

    /**
     * Any zero bytes at the very end are dropped, including real silent samples; an all-zero input
     * yields a zero-length array.
     */
    private static byte[] removeTrailingNullValues(byte[] input) {
        int i = input.length-1, empty = 0;
        while (i >= 0 && input[i] == 0) {
            i--;
            empty++;
        }
        return Arrays.copyOf(input, input.length-empty);
    }

    /**
     * Playback always restarts from the beginning of the static buffer; a null player is ignored.
     */
    public static void playSound(final AudioTrack player) {
        if (player != null) {
            switch (player.getPlayState()) {
                case AudioTrack.PLAYSTATE_STOPPED:
                    player.reloadStaticData();
                    player.play();
                    break;

                case AudioTrack.PLAYSTATE_PAUSED:
                    // Stopping first lets reloadStaticData rewind the buffer before play resumes
                    // from the start.
                    player.stop();
                    player.reloadStaticData();
                    player.play();
                    break;

                case AudioTrack.PLAYSTATE_PLAYING:
                    player.stop();
                    player.reloadStaticData();
                    player.play();
                    break;

            }
        }
    }

}
