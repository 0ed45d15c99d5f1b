package tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

// Turns a texts source (res/texts_<code>.txt: lines "<index>=<text>", '#' comments, backslash-u XXXX escapes) into the
// game's texts_<code>.bin: big-endian short N, then N x (short length, length x UTF-16 code unit).
// Missing indices become empty texts. Run from the project root:
//   javac -d target/tools src/test/java/tools/MakeTexts.java
//   java -cp target/tools tools.MakeTexts src/main/resources/res/texts_en.txt src/main/resources/res/texts_en.bin
public final class MakeTexts {
	/**
	 * Exits with status 2 on a wrong argument count, before any file is opened.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: MakeTexts <texts.txt> <texts.bin>");
			System.exit(2);
		}
		List<String> texts = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		String line;
		int lineNumber = 0;
		while ((line = in.readLine()) != null) {
			lineNumber++;
			// Only an empty line or one whose very first character is '#' is skipped; a '#' after
			// leading spaces makes it an entry.
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int eq = line.indexOf('=');
			// Rejects a line with no '=' (indexOf gives -1) and one with nothing before the '='.
			if (eq <= 0) {
				throw new IllegalArgumentException(args[0] + ":" + lineNumber + ": expected <index>=<text>");
			}
			int index = Integer.parseInt(line.substring(0, eq).trim());
			// Pads with nulls up to the index, so gaps read as null and are written as empty
			// texts. A negative index throws in get below.
			while (texts.size() <= index) {
				texts.add(null);
			}
			if (texts.get(index) != null) {
				throw new IllegalArgumentException(args[0] + ":" + lineNumber + ": index " + index + " given twice");
			}
			texts.set(index, unescape(line.substring(eq + 1)));
		}
		in.close();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
		// DataOutputStream writes only the low 16 bits of the count and of each length.
		out.writeShort(texts.size());
		for (String text : texts) {
			String s = text == null ? "" : text;
			out.writeShort(s.length());
			for (int i = 0; i < s.length(); i++) {
				// One char is one UTF-16 code unit, so a character outside the BMP counts and is
				// written as two.
				out.writeShort(s.charAt(i));
			}
		}
		out.close();
		System.out.println(args[1] + ": " + texts.size() + " texts");
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(i + 1);
				if (d == 'u' && i + 5 < s.length()) {
					b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					// With the loop's own i++, this skips all six characters of the escape.
					i += 5;
					continue;
				}
				if (d == '\\') {
					b.append('\\');
					i++;
					continue;
				}
			}
			b.append(c);
		}
		return b.toString();
	}
}
