/*
 * Appends every file of one folder, in name order, to one in-memory stream. The CRLF text index
 * gets the bin size and the file count, then for each file its name, its length, its bin number
 * and its offset inside that bin. Bin and offset both come from the stream's size just before the
 * file goes in, and the stream is then cut into BIN-byte bin files.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Packs the files of one folder into the game's resource bins: bin0, bin1, ... of BIN bytes each
 * (the last one shorter), and the index res-head.bin that loadIndex reads. The game keeps sizes
 * and offsets as shorts, so BIN stays below 32768, and a file may run on into the next bin.
 * Usage: java build/Pack.java <folder> <output folder>
 */
public class Pack {

	static final int BIN = 32000;

	public static void main(String[] args) throws Exception {
		File[] files = new File(args[0]).listFiles();
		Arrays.sort(files);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		StringBuilder head = new StringBuilder();
		head.append(BIN).append("\r\n").append(files.length).append("\r\n");
		for (File f : files) {
			byte[] b = Files.readAllBytes(f.toPath());
			if (b.length >= 32768) {
				throw new IllegalArgumentException(f + " is 32768 bytes or more");
			}
			// Example: with 40000 bytes already packed, the next file starts in bin 1 at offset
			// 8000.
			head.append(f.getName()).append("\r\n").append(b.length).append("\r\n")
					.append(all.size() / BIN).append("\r\n").append(all.size() % BIN).append("\r\n");
			all.write(b);
		}
		File out = new File(args[1]);
		out.mkdirs();
		Files.write(new File(out, "res-head.bin").toPath(), head.toString().getBytes("ISO-8859-1"));
		byte[] data = all.toByteArray();
		for (int bin = 0; bin * BIN < data.length; bin++) {
			try (OutputStream os = new FileOutputStream(new File(out, "bin" + bin))) {
				os.write(data, bin * BIN, Math.min(BIN, data.length - bin * BIN));
			}
		}
	}
}
