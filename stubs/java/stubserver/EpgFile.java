// EPG download of the stand-in: a zip holding brametor-epg.db, an SQLite file (format 3) written by plain Java.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds an SQLite database in memory for the given rows and returns it as the only entry of a
 * zip. Each row becomes a record in a leaf cell with rowid i+1, and leaves fill in order until the
 * next cell would pass 4096 bytes. Interior levels are then built over the leaves until one root
 * page remains. Page 1 is reserved first and filled last, because its schema row names the root
 * page, and the file header then overwrites its first 100 bytes.
 */
final class EpgFile {

    static final String TABLE = "Programs";
    static final String CREATE = "CREATE TABLE Programs (ProgramId INTEGER, ChannelId INTEGER, Name TEXT, Description TEXT, "
            + "StartTime INTEGER, EndTime INTEGER, Rating TEXT, RatingAge INTEGER, Genre TEXT, Recording INTEGER, "
            + "RecordingId INTEGER, RecordingType TEXT)";

    private static final int PAGE = 4096;

    private EpgFile() {
    }

    /** The zip that epg_file.php answers; each row holds the twelve Programs columns (Long, String or null). */
    static byte[] zip(List<Object[]> rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("brametor-epg.db"));
            zip.write(database(rows));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** One table, stored as a table b-tree whose root the schema row on page 1 names. */
    static byte[] database(List<Object[]> rows) {
        List<byte[]> pages = new ArrayList<>();
        pages.add(null);
        // leaves: (page number, largest rowid)
        List<long[]> level = new ArrayList<>();
        List<byte[]> cells = new ArrayList<>();
        int used = 8;
        for (int i = 0; i < rows.size(); i++) {
            // Each record stays whole inside its cell; SQLite itself moves payload beyond a page's
            // local limit to overflow pages, which this stub never writes.
            byte[] cell = leafCell(i + 1, record(rows.get(i)));
            if (used + 2 + cell.length > PAGE) {
                level.add(new long[] { addPage(pages, page(0x0D, 0, cells, 0)), i });
                cells.clear();
                used = 8;
            }
            cells.add(cell);
            used += 2 + cell.length;
        }
        level.add(new long[] { addPage(pages, page(0x0D, 0, cells, 0)), rows.size() });
        // interior levels: a child that no longer fits closes its parent as the parent's right-most pointer
        while (level.size() > 1) {
            List<long[]> parents = new ArrayList<>();
            cells.clear();
            used = 12;
            for (int i = 0; i < level.size(); i++) {
                long[] child = level.get(i);
                boolean last = i == level.size() - 1;
                byte[] cell = interiorCell(child);
                if (last || used + 2 + cell.length > PAGE) {
                    parents.add(new long[] { addPage(pages, page(0x05, 0, cells, (int) child[0])), child[1] });
                    cells.clear();
                    used = 12;
                    if (last)
                        break;
                    continue;
                }
                cells.add(cell);
                used += 2 + cell.length;
            }
            level = parents;
        }
        Object[] schema = { "table", TABLE, TABLE, level.get(0)[0], CREATE };
        List<byte[]> schemaCells = new ArrayList<>();
        schemaCells.add(leafCell(1, record(schema)));
        pages.set(0, page(0x0D, 100, schemaCells, 0));

        ByteBuffer file = ByteBuffer.allocate(pages.size() * PAGE);
        for (byte[] p : pages)
            file.put(p);
        file.position(0);
        file.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
        file.putShort((short) PAGE).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 64).put((byte) 32).put((byte) 32);
        file.putInt(1).putInt(pages.size()).putInt(0).putInt(0).putInt(1).putInt(4).putInt(0).putInt(0).putInt(1);
        file.position(92);
        file.putInt(1).putInt(3040001);
        return file.array();
    }

    /** Interior cell: the child's page number and the largest rowid under it. */
    private static byte[] interiorCell(long[] child) {
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        cell.write((int) (child[0] >>> 24));
        cell.write((int) (child[0] >>> 16));
        cell.write((int) (child[0] >>> 8));
        cell.write((int) child[0]);
        varint(cell, child[1]);
        return cell.toByteArray();
    }

    private static int addPage(List<byte[]> pages, byte[] page) {
        pages.add(page);
        return pages.size();
    }

    /** A b-tree page: header at offset, cell pointers after it, cells packed from the end of the page. */
    private static byte[] page(int type, int offset, List<byte[]> cells, int rightMost) {
        ByteBuffer page = ByteBuffer.allocate(PAGE);
        int content = PAGE;
        int pointer = offset + (type == 0x05 ? 12 : 8);
        for (byte[] cell : cells) {
            content -= cell.length;
            page.position(content);
            page.put(cell);
            page.putShort(pointer, (short) content);
            pointer += 2;
        }
        page.position(offset);
        page.put((byte) type).putShort((short) 0).putShort((short) cells.size()).putShort((short) content).put((byte) 0);
        if (type == 0x05)
            page.putInt(rightMost);
        return page.array();
    }

    private static byte[] leafCell(long rowid, byte[] payload) {
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        varint(cell, payload.length);
        varint(cell, rowid);
        cell.write(payload, 0, payload.length);
        return cell.toByteArray();
    }

    /** Record format: header size, serial types, then the values (integers big-endian in the fewest bytes). */
    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value == null) {
                varint(types, 0);
            } else if (value instanceof Number) {
                long v = ((Number) value).longValue();
                // Zero and one get serial type 1 and a body byte here, whereas SQLite, under
                // schema format 4, writes them as serial types 8 and 9 with no body bytes.
                int[] sizes = { 1, 2, 3, 4, 6, 8 };
                int type = 1;
                while (sizes[type - 1] < 8 && (v < -(1L << (8 * sizes[type - 1] - 1)) || v >= (1L << (8 * sizes[type - 1] - 1))))
                    type++;
                varint(types, type);
                for (int i = sizes[type - 1] - 1; i >= 0; i--)
                    body.write((int) (v >>> (8 * i)));
            } else {
                byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * text.length + 13);
                body.write(text, 0, text.length);
            }
        }
        int size = types.size() + 1;
        while (varintLength(size) + types.size() != size)
            size = types.size() + varintLength(size);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        varint(record, size);
        record.write(types.toByteArray(), 0, types.size());
        record.write(body.toByteArray(), 0, body.size());
        return record.toByteArray();
    }

    private static int varintLength(long v) {
        int n = 1;
        while (n < 8 && (v >>> (7 * n)) != 0)
            n++;
        return n;
    }

    /** SQLite varint for values below 2^56: seven bits a byte, most significant first. */
    private static void varint(ByteArrayOutputStream out, long v) {
        for (int i = varintLength(v) - 1; i >= 0; i--)
            out.write((int) ((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
    }
}
