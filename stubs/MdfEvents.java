// Stand-in for PBW's data source (the run files on the data server and the DAQ stream on port
// 7999, which can't be had here): turns a text file of hits into an MDF file that
// JPixieBoogieWoogie.readStream reads, one event a line, each in one Rich_x81 bank (type 0x8109)
// of LHCb zero-suppressed HPD blocks.
//
// Run as: java stubs/MdfEvents.java HITS OUT
//
// HITS: one event a line, "#" starts a comment. The first number is the run number; then each
// HPD is its hardware ID followed by its hits as column,row pairs, e.g.
//   13  117 3,4 4,4  265 16,16
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MdfEvents {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/MdfEvents.java HITS OUT");
            System.exit(2);
        }
        int events = 0;
        try (OutputStream out = new FileOutputStream(args[1])) {
            for (String line : Files.readAllLines(Paths.get(args[0]))) {
                line = line.replaceAll("#.*", "").trim();
                if (line.isEmpty()) continue;
                out.write(event(line.split("\\s+")));
                events++;
            }
        }
        System.out.println(events + " events written to " + args[1]);
    }

    /** One event: the 48-byte event header, then one Rich_x81 bank. */
    static byte[] event(String[] tokens) {
        int run = Integer.parseInt(tokens[0]);
        // each HPD: its hardware ID, and its entries by address (row in bits 2-6, 8-column group
        // in bits 0-1) with their 8-pixel hit masks
        List<Integer> ids = new ArrayList<>();
        List<TreeMap<Integer, Integer>> entries = new ArrayList<>();
        for (int t = 1; t < tokens.length; t++) {
            if (!tokens[t].contains(",")) {
                ids.add(Integer.parseInt(tokens[t]) & 2047);
                entries.add(new TreeMap<>());
            } else {
                if (ids.isEmpty()) throw new IllegalArgumentException("hit before an HPD ID: " + tokens[t]);
                String[] cr = tokens[t].split(",");
                int c = Integer.parseInt(cr[0]), r = Integer.parseInt(cr[1]);
                if (c < 0 || c > 31 || r < 0 || r > 31) throw new IllegalArgumentException("hit off the 32x32 grid: " + tokens[t]);
                entries.get(entries.size() - 1).merge((r << 2) | (c >> 3), 1 << (c & 7), (a, b) -> a | b);
            }
        }
        // the bank body: a header word whose bits 16-24 mark up to 9 HPD blocks that follow it
        ByteBuffer body = ByteBuffer.allocate(65535).order(ByteOrder.LITTLE_ENDIAN);
        for (int b = 0; b < ids.size(); b += 9) {
            int n = Math.min(9, ids.size() - b);
            body.putInt(((1 << n) - 1) << 16);
            for (int h = b; h < b + n; h++) {
                TreeMap<Integer, Integer> hpd = entries.get(h);
                // bits 16-26 the entry count, bit 27 zero suppression, bits 0-10 the ID
                body.putInt(hpd.size() << 16 | 1 << 27 | ids.get(h));
                // an entry: the hit mask, then the address; entries come in pairs, so an odd
                // count gets a pad entry
                for (Map.Entry<Integer, Integer> e : hpd.entrySet()) {
                    body.put((byte) (int) e.getValue()).put((byte) (int) e.getKey());
                }
                if (hpd.size() % 2 == 1) body.putShort((short) 0);
            }
        }
        int bankLen = 8 + body.position();
        int eventLen = 48 + bankLen;
        ByteBuffer ev = ByteBuffer.allocate(eventLen).order(ByteOrder.LITTLE_ENDIAN);
        // event header: the length three times, checksum, compression/header type, four trigger
        // mask words, run number, orbit, bunch ID
        ev.putInt(eventLen).putInt(eventLen).putInt(eventLen).putInt(0).putInt(0);
        ev.putInt(0).putInt(0).putInt(0).putInt(0);
        ev.putInt(run).putInt(0).putInt(0);
        // bank header: pad, length including this header, type, pad
        ev.putShort((short) 0).putShort((short) bankLen).putShort((short) 0x8109).putShort((short) 0);
        ev.put(body.array(), 0, body.position());
        return ev.array();
    }
}
