/*
 * Extracts artist, album and year from an audio stream in one pass. It reads a 10-byte header and,
 * if it starts with ID3, the whole ID3v2 tag and its text frames. Otherwise, or when no wanted
 * frame has text, it reads on to the end while keepTail holds the last 128 bytes, then takes an
 * ID3v1 TAG block from them. Fields not found stay empty strings.
 */
package com.mivorio.dev391844.app389807;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

// A track's ID3 tags.
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";

    // The ID3v2 text frames at the start of the file, else its ID3v1 tag (last 128 bytes); null if it has neither.
    static TrackInfo read(InputStream in) throws IOException {
        byte[] tail = new byte[128];
        byte[] head = new byte[10];
        // Every byte read also passes through keepTail, so the last 128 bytes are known even when
        // the file ends inside the tag.
        int kept = keepTail(tail, 0, head, fill(in, head));
        if (kept == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            // The size after the 10-byte header is syncsafe in bytes 6 to 9; bytes 00 00 02 01
            // give 2*128+1 = 257.
            byte[] tag = new byte[syncsafe(head, 6)];
            kept = keepTail(tail, kept, tag, fill(in, tag));
            // head[3] is the major version and bit 0x40 of the flags byte marks an extended
            // header.
            TrackInfo info = readFrames(tag, head[3], (head[5] & 0x40) != 0);
            if (info != null)
                return info;
        }
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            kept = keepTail(tail, kept, buffer, count);
        // A stream shorter than 128 bytes, or one whose last 128 bytes don't start with TAG, has
        // no ID3v1 tag.
        if (kept < 128 || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G')
            return null;
        TrackInfo info = new TrackInfo();
        // Fixed ID3v1 offsets: title at 3 (skipped), artist at 33, album at 63, year at 93.
        info.artist = decode(tail, 33, 30, "ISO-8859-1");
        info.album = decode(tail, 63, 30, "ISO-8859-1");
        info.year = decode(tail, 93, 4, "ISO-8859-1");
        return info;
    }

    private static TrackInfo readFrames(byte[] tag, int version, boolean extendedHeader) {
        TrackInfo info = new TrackInfo();
        // v2.2 frames have a 3-byte id and 3-byte size; later versions have a 4-byte id, a 4-byte
        // size and 2 flag bytes.
        int headerSize = version == 2 ? 6 : 10;
        int pos = 0;
        if (extendedHeader && version > 2)
            pos = version == 4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
        // A zero where an id would start is padding, which ends the frames.
        while (pos + headerSize <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, version == 2 ? 3 : 4, Charset.forName("ISO-8859-1"));
            // Only v2.4 frame sizes are syncsafe; v2.2 and v2.3 use plain big-endian.
            int size = version == 2 ? bigEndian(tag, pos + 3, 3) : version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4, 4);
            int start = pos + headerSize;
            // An empty or overrunning frame stops parsing but keeps the fields found so far.
            if (size < 1 || start + size > tag.length)
                break;
            if (id.equals("TP1") || id.equals("TPE1"))
                info.artist = text(tag, start, size);
            else if (id.equals("TAL") || id.equals("TALB"))
                info.album = text(tag, start, size);
            else if (id.equals("TYE") || id.equals("TYER") || id.equals("TDRC"))
                info.year = text(tag, start, size);
            pos = start + size;
        }
        // Null when no wanted frame had text, which sends read on to the ID3v1 fallback.
        return (info.artist + info.album + info.year).length() > 0 ? info : null;
    }

    // A text frame: an encoding byte, then the text (the first of several values).
    private static String text(byte[] data, int start, int size) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        // Encoding byte 0 to 3 picks Latin-1, UTF-16 with BOM, UTF-16BE or UTF-8; any other value
        // gives an empty string.
        int encoding = data[start];
        if (encoding < 0 || encoding > 3)
            return "";
        return decode(data, start + 1, size - 1, charsets[encoding]);
    }

    // The text up to its first NUL, trimmed.
    private static String decode(byte[] data, int start, int size, String charset) {
        String value = new String(data, start, size, Charset.forName(charset));
        int end = value.indexOf('\0');
        return (end >= 0 ? value.substring(0, end) : value).trim();
    }

    private static int syncsafe(byte[] data, int start) {
        // Each byte carries 7 bits; 00 00 01 7F gives 1<<7 | 127 = 255.
        return (data[start] & 0x7f) << 21 | (data[start + 1] & 0x7f) << 14 | (data[start + 2] & 0x7f) << 7 | (data[start + 3] & 0x7f);
    }

    private static int bigEndian(byte[] data, int start, int count) {
        int value = 0;
        for (int i = 0; i < count; i++)
            value = value << 8 | (data[start + i] & 0xff);
        return value;
    }

    private static int fill(InputStream in, byte[] data) throws IOException {
        int total = 0;
        int count;
        // Stops early only at end of stream, so a result below data.length means the stream was
        // shorter.
        while (total < data.length && (count = in.read(data, total, data.length - total)) > 0)
            total += count;
        return total;
    }

    // Appends count bytes of data to the last kept bytes of the stream in tail; returns how many are kept.
    private static int keepTail(byte[] tail, int kept, byte[] data, int count) {
        // A chunk of at least 128 bytes replaces tail with its own last 128 bytes.
        if (count >= tail.length) {
            System.arraycopy(data, count - tail.length, tail, 0, tail.length);
            return tail.length;
        }
        // Otherwise the newest kept bytes move to the front and the chunk follows; with kept 128
        // and count 28, the last 100 old bytes stay, then the 28 new.
        int keep = Math.min(kept, tail.length - count);
        System.arraycopy(tail, kept - keep, tail, 0, keep);
        System.arraycopy(data, 0, tail, keep, count);
        return keep + count;
    }
}
