package com.mivotix;

import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Test helper: writes a small camera file (the 1032-byte little-endian header, then the frames)
 * and runs a plug-in on it as ImageJ does, with macro options answering its two dialogs.
 */
public class ReaderRun {

	public static final byte[] SPC3 = {'M', 'P', 'D', (byte) 0xff, 3, 0, 0, 1};
	public static final byte[] HERMES = {'M', 'P', 'D', (byte) 0xff, 4, 0, 0, 0};

	public static final String AS_IS = "import as is";
	public static final String ALL_FLOAT = "convert all data to 32-bit float";
	public static final String CALIBRATE = "import all data as is and use an ImageJ calibration function for the signed data";

	/** The header, with the offsets the loaders read at. */
	public final ByteBuffer header = ByteBuffer.allocate(1032).order(ByteOrder.LITTLE_ENDIAN);

	public ReaderRun(byte[] magic, int rows, int cols, int bpp, int cnt) {
		for (int i = 0; i < magic.length; i++) header.put(i, magic[i]);
		header.put(108, (byte) rows).put(109, (byte) cols).put(110, (byte) bpp).put(111, (byte) cnt);
	}

	public ReaderRun set8(int offset, int value) {
		header.put(offset, (byte) value);
		return this;
	}

	public ReaderRun set16(int offset, int value) {
		header.putShort(offset, (short) value);
		return this;
	}

	/** Writes the header and the data to a new file and returns its path. */
	public String write(byte[] data) throws Exception {
		File f = File.createTempFile("reader test ", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), header.array());
		Files.write(f.toPath(), data, StandardOpenOption.APPEND);
		return f.getPath();
	}

	/** Little-endian data of the given pixel values, one per short or double. */
	public static byte[] shorts(int... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) b.putShort((short) v);
		return b.array();
	}

	public static byte[] doubles(double... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
		for (double v : values) b.putDouble(v);
		return b.array();
	}

	/**
	 * Runs the plug-in on a macro thread in batch mode, so that its file dialog reads the key
	 * "open", its import-options dialog the key "the", and its images stay in WindowManager.
	 * Returns what it printed: without an ImageJ window, its error message goes there.
	 */
	public static String run(PlugIn plugin, String path, String choice) throws Exception {
		Interpreter.batchMode = true;
		Thread t = new Thread(() -> plugin.run(""), "Run$_test");
		Macro.setOptions(t, "open=[" + path + "] the=[" + choice + "]");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			t.start();
			t.join();
		} finally {
			System.setOut(stdout);
			Macro.setOptions(t, null);
		}
		return out.toString();
	}

	/** The images the last run opened, in counter order. */
	public static ImagePlus[] images() {
		int[] ids = WindowManager.getIDList();
		ImagePlus[] imps = new ImagePlus[ids == null ? 0 : ids.length];
		for (int i = 0; i < imps.length; i++) imps[i] = WindowManager.getImage(ids[i]);
		return imps;
	}

	public static void closeAll() {
		for (ImagePlus imp : images()) imp.close();
	}
}
