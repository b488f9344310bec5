/*
 * Builds the game's data files from the readable sources in data/:
 *   java tools/DataBuilder.java
 * writes src/main/resources/bin/*.bin, and the blank placeholder images (img/*.png, one flat
 * colour each) and silent sounds (snd/*.wav) that data/images.txt lists. Each .bin format is
 * written down where the game reads it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Reads the token lines of text files under data/, turns names into numbers, and writes the game's
 * big-endian binary files into src/main/resources/bin, along with flat-colour PNGs and silent
 * WAVs. main runs the steps in a fixed order because num() resolves names only after they are
 * defined: table() adds quest names, text() adds choice names, and maps() adds variable names and
 * then, for each map in turn, its own text, actor, event and script names. map() saves and
 * restores the shared names map so that one map's local names never reach the next. Each output is
 * built fully in memory, and every map section is written with a length prefix.
 */
public class DataBuilder {

	/**
	 * Both paths are relative, so they resolve against the directory the tool is started in.
	 */
	static final Path DATA = Path.of("data");
	static final Path OUT = Path.of("src/main/resources");
	/**
	 * An opcode is its index in this array, e.g. JUMP is 6, WARP 14, TIMER 16; scripts() tests
	 * those numbers directly, so reordering entries changes both the written code and those
	 * checks.
	 */
	static final String[] OPS = { "END", "DIALOG", "CHOICE", "IFCHOICE", "SET", "IFVAR", "JUMP", "BOARD",
			"QUEST", "IFQUEST", "PAN", "EVENT", "MOVE", "ACTION", "WARP", "SHOP", "TIMER", "SAVE" };

	/** Names shared between files: choices, quests, variables, and per map scripts, texts, actors, events. */
	static Map<String, Integer> names = new HashMap<>();

	public static void main(String[] args) throws Exception {
		Files.createDirectories(OUT.resolve("bin"));
		Files.createDirectories(OUT.resolve("img"));
		Files.createDirectories(OUT.resolve("snd"));
		images();
		helpAbout();
		write("switch.bin", out -> out.writeByte(0));
		animations();
		// table.txt and text.txt come before map.txt because their quest and choice names must
		// already be in names when map commands are resolved by num().
		List<String[]> table = lines("table.txt");
		write("table.bin", out -> table(out, table));
		List<String[]> text = lines("text.txt");
		write("text.bin", out -> text(out, text));
		List<String[]> map = lines("map.txt");
		write("map.bin", out -> maps(out, map));
		List<String[]> ui = lines("ui.txt");
		write("ui.bin", out -> ui(out, ui));
	}

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * A body that throws fails inside bytes() before Files.write runs, so no output file is
	 * created or replaced.
	 */
	static void write(String name, Body body) throws IOException {
		Files.write(OUT.resolve("bin").resolve(name), bytes(body));
	}

	/**
	 * DataOutputStream writes every short and int high byte first; it adds no buffering over the
	 * ByteArrayOutputStream, so toByteArray already sees all bytes.
	 */
	static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		body.write(new DataOutputStream(b));
		return b.toByteArray();
	}

	/** The lines of a data file as tokens: words, or "quoted strings"; # starts a comment. */
	static List<String[]> lines(String file) throws IOException {
		// Quoted tokens keep their quotes for str() to strip, and blank or comment-only lines are
		// dropped; e.g. `text hi "a # b" # x` gives [text, hi, "a # b"], since # counts only where
		// a token would start.
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
			List<String> t = new ArrayList<>();
			for (int i = 0; i < line.length();) {
				char c = line.charAt(i);
				if (c == '#')
					break;
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '"') {
					int end = line.indexOf('"', i + 1);
					t.add(line.substring(i, end + 1));
					i = end + 1;
				} else {
					int end = i;
					while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
						end++;
					t.add(line.substring(i, end));
					i = end;
				}
			}
			if (!t.isEmpty())
				out.add(t.toArray(new String[0]));
		}
		return out;
	}

	static String str(String token) {
		// Drops the first and last characters and turns each two-character backslash-n into a
		// newline, so "a\nb" becomes a, newline, b.
		return token.substring(1, token.length() - 1).replace("\\n", "\n");
	}

	/** A number, "-" for none (-32768), or a name defined earlier. */
	static int num(String token) {
		// "-" maps to -32768, the smallest short, so writeShort stores it unchanged.
		if (token.equals("-"))
			return -32768;
		// Parsed as a long and then cast, so eight-digit hex values wrap to a negative int instead
		// of overflowing Integer.parseInt; 0xFF0000 gives 16711680.
		if (token.startsWith("0x"))
			return (int) Long.parseLong(token.substring(2), 16);
		if (token.matches("-?\\d+"))
			return Integer.parseInt(token);
		// Names are checked last, so a name spelled like a number is read as that number.
		Integer v = names.get(token);
		if (v == null)
			throw new IllegalArgumentException("unknown name " + token);
		return v;
	}

	static void shorts(DataOutputStream out, String[] t, int from) throws IOException {
		// Writes a count, then the values; t = [values, 1, 2, 3] with from 1 gives 3, 1, 2, 3.
		// writeShort keeps only the low 16 bits of larger values.
		out.writeShort(t.length - from);
		for (int i = from; i < t.length; i++)
			out.writeShort(num(t[i]));
	}

	/** image name width height colour, and sound id: placeholders. */
	static void images() throws IOException {
		for (String[] t : lines("images.txt")) {
			if (t[0].equals("image")) {
				// TYPE_INT_RGB ignores the top byte of the colour, and every pixel is set to the
				// same value.
				BufferedImage img = new BufferedImage(num(t[2]), num(t[3]), BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < img.getHeight(); y++)
					for (int x = 0; x < img.getWidth(); x++)
						img.setRGB(x, y, num(t[4]));
				ImageIO.write(img, "png", OUT.resolve("img").resolve(t[1] + ".png").toFile());
			} else if (t[0].equals("sound")) {
				// 800 unsigned 8-bit mono samples at 8000 Hz last a tenth of a second, and 128 is
				// the silent midpoint.
				int samples = 800;
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(b);
				o.writeBytes("RIFF");
				// WAV fields are little-endian, so each value is byte-reversed before
				// DataOutputStream writes it. The RIFF size is 4 for WAVE, 24 for the fmt chunk
				// and 8 for the data header, plus the samples.
				o.writeInt(Integer.reverseBytes(36 + samples));
				o.writeBytes("WAVEfmt ");
				o.writeInt(Integer.reverseBytes(16));
				o.writeShort(Short.reverseBytes((short) 1));
				o.writeShort(Short.reverseBytes((short) 1));
				o.writeInt(Integer.reverseBytes(8000));
				// Byte rate is 8000 samples times one channel times one byte; block align on the
				// next line is 1 for the same reason.
				o.writeInt(Integer.reverseBytes(8000));
				o.writeShort(Short.reverseBytes((short) 1));
				o.writeShort(Short.reverseBytes((short) 8));
				o.writeBytes("data");
				o.writeInt(Integer.reverseBytes(samples));
				for (int i = 0; i < samples; i++)
					o.writeByte(128);
				Files.write(OUT.resolve("snd").resolve(t[1] + ".wav"), b.toByteArray());
			}
		}
	}

	/** [help] and [about] sections, each one text whose lines are kept. */
	static void helpAbout() throws IOException {
		// LinkedHashMap keeps sections in file order, which is the order they are written; the
		// bracketed header lines only serve as keys.
		Map<String, List<String>> parts = new LinkedHashMap<>();
		List<String> cur = null;
		for (String line : Files.readAllLines(DATA.resolve("help_about.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith("[")) {
				cur = new ArrayList<>();
				parts.put(line, cur);
			} else {
				cur.add(line.trim());
			}
		}
		write("help_about.bin", out -> {
			for (List<String> part : parts.values()) {
				// Each section is an int 1 and one string of its trimmed lines joined by newlines.
				// writeUTF throws for text over 65535 encoded bytes.
				out.writeInt(1);
				out.writeUTF(String.join("\n", part).trim());
			}
		});
	}

	/** portrait id; sheet name; anim sheet w h first,frames,ticks,loop ...; map ids... */
	static void animations() throws IOException {
		List<String[]> l = lines("animation.txt");
		write("animation.bin", out -> {
			// find() throws when the file has no portrait line.
			out.writeShort(num(find(l, "portrait")[1]));
			List<String[]> sheets = all(l, "sheet");
			out.writeShort(sheets.size());
			for (String[] t : sheets)
				out.writeUTF(t[1]);
			List<String[]> anims = all(l, "anim");
			out.writeShort(anims.size());
			for (String[] t : anims) {
				out.writeShort(num(t[1]));
				out.writeShort(num(t[2]));
				out.writeShort(num(t[3]));
				out.writeShort(t.length - 4);
				for (int i = 4; i < t.length; i++)
					shorts(out, ("x," + t[i]).split(","), 1);
			}
			List<String[]> maps = all(l, "map");
			out.writeShort(maps.size());
			for (String[] t : maps)
				shorts(out, t, 1);
		});
	}

	static String[] find(List<String[]> l, String key) {
		// Returns the first matching line and throws IndexOutOfBoundsException when there is none.
		return all(l, key).get(0);
	}

	static List<String[]> all(List<String[]> l, String key) {
		// Matches stay in file order, and that order fixes each entry's index in the output.
		List<String[]> out = new ArrayList<>();
		for (String[] t : l)
			if (t[0].equals(key))
				out.add(t);
		return out;
	}

	static void table(DataOutputStream out, List<String[]> l) throws IOException {
		List<String[]> values = all(l, "values");
		out.writeShort(values.size());
		for (String[] t : values)
			shorts(out, t, 1);
		List<String[]> sheets = all(l, "iconsheet");
		out.writeShort(sheets.size());
		for (String[] t : sheets)
			out.writeUTF(t[1]);
		out.writeShort(num(find(l, "iconindex")[1]));
		out.writeShort(num(find(l, "sound")[1]));
		shorts(out, find(l, "class"), 1);
		for (String kind : new String[] { "equip", "item", "skill" }) {
			List<String[]> rows = all(l, kind);
			out.writeShort(rows.size());
			for (String[] t : rows) {
				out.writeUTF(str(t[1]));
				out.writeUTF(str(t[2]));
				shorts(out, t, 3);
			}
		}
		List<String[]> quests = all(l, "quest");
		out.writeShort(quests.size());
		for (int q = 0; q < quests.size(); q++) {
			String[] t = quests.get(q);
			// A quest's index becomes its name, so scripts in map.txt can name quests.
			names.put(t[1], q);
			// A quest line needs at least 15 tokens: a byte, four strings from tokens 3 to 6, then
			// eight shorts from tokens 7 to 14.
			out.writeByte(num(t[2]));
			for (int i = 3; i < 7; i++)
				out.writeUTF(str(t[i]));
			for (int i = 7; i < 15; i++)
				out.writeShort(num(t[i]));
		}
		List<String[]> boards = all(l, "board");
		out.writeShort(boards.size());
		for (String[] t : boards)
			shorts(out, t, 1);
	}

	/** A text with marks in braces: {n} new line, {e2} expression 2, {s1} style 1, {r} style 0. */
	static void marked(DataOutputStream out, String text) throws IOException {
		// Marks become triples of (offset in plain text, kind as index in "nesr", number or 0).
		// "Hi{n}there{s1}!" gives plain "Hithere!" and marks 2,0,0, 7,2,1. The count written is 6,
		// the number of shorts, not of triples.
		StringBuilder plain = new StringBuilder();
		List<Integer> marks = new ArrayList<>();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '{') {
				plain.append(c);
				continue;
			}
			int end = text.indexOf('}', i);
			String m = text.substring(i + 1, end);
			int kind = "nesr".indexOf(m.charAt(0));
			marks.add(plain.length());
			marks.add(kind);
			marks.add(m.length() > 1 ? Integer.parseInt(m.substring(1)) : 0);
			i = end;
		}
		out.writeUTF(plain.toString());
		out.writeShort(marks.size());
		for (int m : marks)
			out.writeShort(m);
	}

	static void text(DataOutputStream out, List<String[]> l) throws IOException {
		List<String[]> styles = all(l, "style");
		out.writeShort(styles.size());
		for (String[] t : styles) {
			out.writeShort(num(t[1]));
			out.writeShort(num(t[2]));
		}
		List<String[]> choices = all(l, "choice");
		out.writeShort(choices.size());
		for (int c = 0; c < choices.size(); c++) {
			String[] t = choices.get(c);
			// A choice's index becomes its name for later num() calls; its options follow as a
			// count and strings.
			names.put(t[1], c);
			marked(out, str(t[2]));
			out.writeShort(t.length - 3);
			for (int i = 3; i < t.length; i++)
				out.writeUTF(str(t[i]));
		}
	}

	/**
	 * var name type; then per map: map, size cols rows sky, row "...", text name "..", actor name
	 * key=value..., event name length, part actor keyframes..., script name, and its commands.
	 * In rows: '.' air, '#' ground, '*' foreground.
	 */
	static void maps(DataOutputStream out, List<String[]> l) throws IOException {
		List<String[]> vars = all(l, "var");
		out.writeShort(vars.size());
		for (int i = 0; i < vars.size(); i++) {
			// Variables are numbered in file order and each keeps a one-byte type.
			names.put(vars.get(i)[1], i);
			out.writeByte(num(vars.get(i)[2]));
		}
		List<List<String[]>> maps = new ArrayList<>();
		// Every line after a map line, except var lines, belongs to that map until the next map
		// line.
		for (String[] t : l) {
			if (t[0].equals("map"))
				maps.add(new ArrayList<>());
			else if (!t[0].equals("var"))
				maps.get(maps.size() - 1).add(t);
		}
		// Script ids for all maps are gathered before any map is written, so a WARP can name a
		// script in a map that appears later in the file.
		List<Map<String, Integer>> scriptIds = new ArrayList<>();
		for (List<String[]> m : maps) {
			Map<String, Integer> ids = new HashMap<>();
			for (String[] t : all(m, "script"))
				ids.put(t[1], ids.size());
			scriptIds.add(ids);
		}
		out.writeShort(maps.size());
		for (int i = 0; i < maps.size(); i++)
			map(out, maps.get(i), scriptIds);
	}

	static void map(DataOutputStream out, List<String[]> m, List<Map<String, Integer>> scriptIds) throws IOException {
		// Local names shadow global ones with the same spelling only until they are restored at
		// the end. They are defined before any section is written, so scripts can name texts,
		// actors and events.
		Map<String, Integer> saved = new HashMap<>(names);
		define(all(m, "text"));
		define(all(m, "actor"));
		define(all(m, "event"));
		define(all(m, "script"));
		String[] size = find(m, "size");
		List<String[]> rows = all(m, "row");
		// Sections go out in a fixed order: size and tiles, scripts, texts, actors, events. Tiles
		// take one byte each, 0 for '.', 1 for '#', 2 for '*', row after row; any other character
		// gives -1.
		part(out, o -> {
			o.writeShort(num(size[1]));
			o.writeShort(num(size[2]));
			o.writeInt(num(size[3]));
			for (String[] r : rows)
				for (char c : str(r[1]).toCharArray())
					o.writeByte(".#*".indexOf(c));
		});
		part(out, o -> scripts(o, m, scriptIds));
		part(out, o -> {
			List<String[]> texts = all(m, "text");
			o.writeShort(texts.size());
			for (String[] t : texts)
				marked(o, str(t[2]));
		});
		part(out, o -> {
			List<String[]> actors = all(m, "actor");
			List<short[]> records = new ArrayList<>();
			for (String[] t : actors)
				records.add(actor(t));
			// The flags byte is 0 when the map has no flags line.
			o.writeByte(all(m, "flags").isEmpty() ? 0 : num(find(m, "flags")[1]));
			o.writeShort(records.size());
			// Each actor record is 21 shorts; for three actors this writes 63 and then offsets 0,
			// 21, 42.
			o.writeShort(records.size() * 21);
			for (int i = 0; i < records.size(); i++)
				o.writeShort(i * 21);
			for (short[] r : records)
				for (short s : r)
					o.writeShort(s);
		});
		part(out, o -> {
			List<List<String[]>> events = new ArrayList<>();
			// Each part line joins the most recent event line.
			for (String[] t : m) {
				if (t[0].equals("event"))
					events.add(new ArrayList<>(List.<String[]>of(t)));
				else if (t[0].equals("part"))
					events.get(events.size() - 1).add(t);
			}
			o.writeShort(events.size());
			for (List<String[]> e : events) {
				// An event writes its length, its part count, all the part actor values, and then
				// each part's keyframes as a counted list.
				o.writeShort(num(e.get(0)[2]));
				o.writeShort(e.size() - 1);
				for (int j = 1; j < e.size(); j++)
					o.writeShort(num(e.get(j)[1]));
				for (int j = 1; j < e.size(); j++)
					shorts(o, e.get(j), 2);
			}
		});
		names = saved;
	}

	static void define(List<String[]> defs) {
		// Indexes count within one kind, so a map's first text and first actor are both 0.
		for (int i = 0; i < defs.size(); i++)
			names.put(defs.get(i)[1], i);
	}

	static void part(DataOutputStream out, Body body) throws IOException {
		// The int length prefix lets a reader skip or slice each section without parsing it.
		byte[] b = bytes(body);
		out.writeInt(b.length);
		out.write(b);
	}

	/** The record fields of Actor: key=value pairs over these defaults; box defaults around x, y. */
	static short[] actor(String[] t) {
		Map<String, Integer> v = new HashMap<>();
		// A key's position is its field index in the record. With x=100 y=200 and no box keys, the
		// box is 52, 104, 148, 208; anim and param default to -1, every other field to 0.
		String[] keys = { "type", "anim", "flags", "action", "dir", "param", "", "state", "x", "y", "x1", "y1",
				"x2", "y2", "layer", "mode", "hp", "atk", "def", "exp", "gold" };
		for (int i = 2; i < t.length; i++) {
			String[] kv = t[i].split("=");
			v.put(kv[0], num(kv[1]));
		}
		int x = v.getOrDefault("x", 0);
		int y = v.getOrDefault("y", 0);
		v.putIfAbsent("anim", -1);
		v.putIfAbsent("param", -1);
		v.putIfAbsent("x1", x - 48);
		v.putIfAbsent("y1", y - 96);
		v.putIfAbsent("x2", x + 48);
		v.putIfAbsent("y2", y + 8);
		short[] r = new short[21];
		for (int i = 0; i < keys.length; i++)
			r[i] = (short) (int) v.getOrDefault(keys[i], 0);
		return r;
	}

	/**
	 * Commands follow their script line; "name:" marks a jump target; WARP names a script of the map it goes to;
	 * TIMER's ms are written in tenths of a second, to fit a short.
	 */
	static void scripts(DataOutputStream out, List<String[]> m, List<Map<String, Integer>> scriptIds) throws IOException {
		// All of a map's scripts share one code list, and starts holds each script's first offset.
		// Labels are map-wide, so a repeated label name keeps its last position.
		List<Integer> code = new ArrayList<>();
		List<Integer> starts = new ArrayList<>();
		Map<String, Integer> labels = new HashMap<>();
		List<Object[]> fixups = new ArrayList<>();
		boolean in = false;
		for (String[] t : m) {
			if (t[0].equals("script")) {
				starts.add(code.size());
				in = true;
				continue;
			}
			if (!in)
				continue;
			if (t[0].endsWith(":")) {
				labels.put(t[0].substring(0, t[0].length() - 1), code.size());
				continue;
			}
			int op = List.of(OPS).indexOf(t[0]);
			// A line that is neither a label nor an opcode ends command reading, so later map
			// lines are skipped until the next script line.
			if (op < 0) {
				in = false;
				continue;
			}
			code.add(op);
			for (int i = 1; i < t.length; i++) {
				// For IFCHOICE, IFVAR, JUMP and IFQUEST the last argument is a label, so a 0 is
				// written for now and patched once every label is known; this allows forward
				// jumps.
				boolean target = i == t.length - 1 && (op == 3 || op == 5 || op == 6 || op == 9);
				if (target) {
					fixups.add(new Object[] { code.size(), t[i] });
					code.add(0);
				} else if (op == 14 && i == 5) {
					// WARP's first argument is the target map, and the script name in its fifth is
					// looked up in that map's ids; "-" gives -1.
					code.add(t[i].equals("-") ? -1 : scriptIds.get(num(t[1])).get(t[i]));
				} else {
					// Each TIMER argument is divided by 100, so 2500 ms is stored as 25.
					code.add(op == 16 ? num(t[i]) / 100 : num(t[i]));
				}
			}
		}
		for (Object[] f : fixups)
			code.set((Integer) f[0], labels.get((String) f[1]));
		// Output is the script count, the start offsets, the code length, and then the code.
		out.writeShort(starts.size());
		for (int s : starts)
			out.writeShort(s);
		out.writeShort(code.size());
		for (int c : code)
			out.writeShort(c);
	}

	/** image name; then per layer: layer, and its cells: x y w h style image hidden ["caption"]. */
	static void ui(DataOutputStream out, List<String[]> l) throws IOException {
		// Cells belong to the most recent layer line. Each cell writes a fixed count of 7, its
		// seven values, and its caption, or an empty string when there is none.
		List<String[]> images = all(l, "image");
		out.writeShort(images.size());
		for (String[] t : images)
			out.writeUTF(t[1]);
		List<List<String[]>> layers = new ArrayList<>();
		for (String[] t : l) {
			if (t[0].equals("layer"))
				layers.add(new ArrayList<>());
			else if (t[0].equals("cell"))
				layers.get(layers.size() - 1).add(t);
		}
		out.writeShort(layers.size());
		for (List<String[]> cells : layers) {
			out.writeShort(cells.size());
			for (String[] t : cells) {
				out.writeShort(7);
				for (int i = 1; i <= 7; i++)
					out.writeShort(num(t[i]));
				out.writeUTF(t.length > 8 ? str(t[8]) : "");
			}
		}
	}
}
