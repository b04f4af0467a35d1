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
        // one HPD block a hardware ID: its header word, then its entries
        List<List<Integer>> blocks = new ArrayList<>();
        TreeMap<Integer, Integer> entries = null;
        for (int t = 1; t <= tokens.length; t++) {
            if (t == tokens.length || !tokens[t].contains(",")) {
                if (entries != null) {
                    List<Integer> block = blocks.get(blocks.size() - 1);
                    // bits 16-26 the entry count, bit 27 zero suppression, bits 0-10 the ID
                    block.set(0, block.get(0) | entries.size() << 16 | 1 << 27);
                    // an entry: the 8-pixel hit mask, then the row (bits 2-6) and the 8-column
                    // group (bits 0-1); entries come in pairs, so an odd count gets a pad entry
                    for (int key : entries.keySet()) block.add(entries.get(key) | key << 8);
                    if (entries.size() % 2 == 1) block.add(0);
                }
                if (t == tokens.length) break;
                List<Integer> block = new ArrayList<>();
                block.add(Integer.parseInt(tokens[t]) & 2047);
                blocks.add(block);
                entries = new TreeMap<>();
            } else {
                if (entries == null) throw new IllegalArgumentException("hit before an HPD ID: " + tokens[t]);
                String[] cr = tokens[t].split(",");
                int c = Integer.parseInt(cr[0]), r = Integer.parseInt(cr[1]);
                if (c < 0 || c > 31 || r < 0 || r > 31) throw new IllegalArgumentException("hit off the 32x32 grid: " + tokens[t]);
                entries.merge((r << 2) | (c >> 3), 1 << (c & 7), (a, b) -> a | b);
            }
        }
        // the bank body: a header word whose bits 16-24 mark up to 9 HPD blocks that follow it
        ByteBuffer body = ByteBuffer.allocate(65535).order(ByteOrder.LITTLE_ENDIAN);
        for (int b = 0; b < blocks.size(); b += 9) {
            int n = Math.min(9, blocks.size() - b);
            body.putInt(((1 << n) - 1) << 16);
            for (List<Integer> block : blocks.subList(b, b + n)) {
                body.putInt(block.get(0));
                for (int e = 1; e < block.size(); e++) body.putShort((short) (int) block.get(e));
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
