/*
 * Checks rules all three readers share: how signed and unsigned counters map to pixels under each
 * import choice, frames shorter than the image, firmware version text, per-counter gate lines, and
 * the messages printed for bad files. Each case builds a header with ReaderRun, opens it through
 * open, and inspects the images WindowManager then holds.
 */
package com.mivotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivotix.Hermes_Reader.Hermes_Reader_1v01A;
import com.mivotix.SPC3_Reader.SPC3_Reader_2v40B;
import com.mivotix.SPC3_Reader.SPC3_Reader_2v40D;
import ij.ImagePlus;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** The pixel mapping, header and error rules, in each of the three readers' own code. */
public class ImportRulesTest {

	/**
	 * One instance per reader, shared by every test and case; each ReaderRun.run call starts a new
	 * thread that calls its run method.
	 */
	private static final PlugIn[] READERS = {
			new SPC3_Reader_2v40B(), new SPC3_Reader_2v40D(), new Hermes_Reader_1v01A()};

	/**
	 * The Hermes reader gets the HERMES magic and both SPC3 readers get SPC3.
	 */
	private static byte[] magic(PlugIn reader) {
		return reader instanceof Hermes_Reader_1v01A ? ReaderRun.HERMES : ReaderRun.SPC3;
	}

	/**
	 * Closing first keeps earlier cases' images out of the returned array.
	 */
	private static ImagePlus[] open(PlugIn reader, ReaderRun file, byte[] data, String choice) throws Exception {
		ReaderRun.closeAll();
		ReaderRun.run(reader, file.write(data), choice);
		return ReaderRun.images();
	}

	@After
	public void closeImages() {
		ReaderRun.closeAll();
	}

	@Test
	public void pixelMapping() throws Exception {
		for (PlugIn reader : READERS) {
			String name = reader.getClass().getSimpleName();

			// 8 bit, dc12s set: counter 1 is unsigned, counter 2 signed.
			ReaderRun file = new ReaderRun(magic(reader), 1, 1, 8, 2).set8(121, 1);
			// With ALL_FLOAT the byte 0xff reads as 255 in unsigned counter 1 but as -1 in signed
			// counter 2.
			ImagePlus[] imps = open(reader, file, new byte[] {(byte) 0xff, (byte) 0xff}, ReaderRun.ALL_FLOAT);
			assertEquals(name, 2, imps.length);
			assertEquals(name, 32, imps[0].getBitDepth());
			assertEquals(name, 255f, imps[0].getProcessor().getf(0), 0);
			assertEquals(name, -1f, imps[1].getProcessor().getf(0), 0);
			assertEquals(name, "counter #2/2, signed", imps[1].getStack().getSliceLabel(1));

			// 16 bit, dc12s set, calibration: counter 2 holds offset values that calibrate back.
			file = new ReaderRun(magic(reader), 1, 2, 16, 2).set8(121, 1);
			// Counter 1 keeps 5 and 7; counter 2 stores -5 as 32763, that is -5 + 32768, and its
			// straight-line calibration maps stored values back, so 32775 reads as 7.
			imps = open(reader, file, ReaderRun.shorts(5, 7, -5, 7), ReaderRun.CALIBRATE);
			assertEquals(name, 16, imps[1].getBitDepth());
			assertArrayEquals(name, new short[] {5, 7}, (short[]) imps[0].getProcessor().getPixels());
			assertEquals(name, Calibration.NONE, imps[0].getCalibration().getFunction());
			Calibration cal = imps[1].getCalibration();
			assertEquals(name, Calibration.STRAIGHT_LINE, cal.getFunction());
			assertEquals(name, 32763, imps[1].getProcessor().get(0));
			assertEquals(name, -5, cal.getCValue(imps[1].getProcessor().get(0)), 0);
			assertEquals(name, 7, cal.getCValue(imps[1].getProcessor().get(1)), 0);

			// 64-bit doubles become a 32-bit float image.
			file = new ReaderRun(magic(reader), 1, 2, 64, 1);
			// 1.5 and -2.25 are exact in float, so the zero tolerance holds after conversion from
			// doubles.
			imps = open(reader, file, ReaderRun.doubles(1.5, -2.25), ReaderRun.ALL_FLOAT);
			assertEquals(name, 32, imps[0].getBitDepth());
			assertArrayEquals(name, new float[] {1.5f, -2.25f}, (float[]) imps[0].getProcessor().getPixels(), 0);
		}
	}

	@Test
	public void shortPixelCountLeavesTheRestOfEachFrameZero() throws Exception {
		for (PlugIn reader : READERS) {
			// The 2x2 frame has room for four pixels, but 2 at offset 134 limits each frame to
			// two, so four data bytes make two frames.
			ReaderRun file = new ReaderRun(magic(reader), 2, 2, 8, 1).set16(134, 2);
			ImagePlus[] imps = open(reader, file, new byte[] {7, 8, 9, 10}, ReaderRun.AS_IS);
			assertEquals(2, imps[0].getStackSize());
			assertArrayEquals(new byte[] {7, 8, 0, 0}, (byte[]) imps[0].getStack().getPixels(1));
			assertArrayEquals(new byte[] {9, 10, 0, 0}, (byte[]) imps[0].getStack().getPixels(2));
		}
	}

	@Test
	public void customVersionLetter() throws Exception {
		Object[][] cases = {
				{new SPC3_Reader_2v40B(), 240, 3},
				{new SPC3_Reader_2v40B(), 220, 1},
				{new SPC3_Reader_2v40D(), 240, 1},
				{new Hermes_Reader_1v01A(), 240, 0}};
		for (Object[] c : cases) {
			PlugIn reader = (PlugIn) c[0];
			// Version goes at offset 50 and a letter value at 52; every case, with letter values
			// 3, 1 or 0, expects the letter A.
			ReaderRun file = new ReaderRun(magic(reader), 1, 1, 8, 1).set16(50, (Integer) c[1]).set8(52, (Integer) c[2]);
			String info = open(reader, file, new byte[1], ReaderRun.AS_IS)[0].getInfoProperty();
			// 240 / 100.0f prints as 2.4, giving the text 2.4A.
			String version = ((Integer) c[1] / 100.0f) + "A\n";
			assertTrue(info, info.contains("Firmware version: " + version));
		}
	}

	@Test
	public void gateLinesFollowTheCounter() throws Exception {
		for (PlugIn reader : READERS) {
			// Offsets 117 and 130 hold the duty cycles of counters 1 and 2; 240 and 245 are set to
			// 1, with gate 1 start and stop at 241 and 243, gate 2 at 246 and 248.
			ReaderRun file = new ReaderRun(magic(reader), 1, 1, 8, 2).set8(117, 40).set8(130, 60)
					.set8(240, 1).set16(241, 12).set16(243, 34).set8(245, 1).set16(246, 56).set16(248, 150);
			ImagePlus[] imps = open(reader, file, new byte[2], ReaderRun.AS_IS);
			String first = imps[0].getInfoProperty();
			String second = imps[1].getInfoProperty();
			// Start and stop show as ten times the stored value in ns: 12 gives 120.0 ns, while
			// 150 gives 1500 ns, printed as 1.5 us.
			assertTrue(first, first.contains("Internal gate duty-cycle: 40%\n"
					+ "Coarse gate 1 start position: 120.0 ns\nCoarse gate 1 stop position: 340.0 ns\n"));
			assertFalse(first, first.contains("Coarse gate 2"));
			assertTrue(second, second.contains("Internal gate duty-cycle: 60%\n"
					+ "Coarse gate 2 start position: 560.0 ns\nCoarse gate 2 stop position: 1.5 us\n"));
			assertFalse(second, second.contains("Coarse gate 1"));
		}
	}

	@Test
	public void badFilesEndInAMessageAndNoImage() throws Exception {
		for (PlugIn reader : READERS) {
			// Each reader must refuse a file carrying the other kind's magic.
			byte[] other = magic(reader) == ReaderRun.SPC3 ? ReaderRun.HERMES : ReaderRun.SPC3;
			byte[] magic = magic(reader);
			expectError(reader, new ReaderRun(other, 1, 1, 8, 1).write(new byte[1]),
					"File format not recognized");
			expectError(reader, new ReaderRun(magic, 1, 1, 12, 1).write(new byte[1]),
					"Invalid image depth (read 12, expected: 8, 16 or 64)");
			expectError(reader, new ReaderRun(magic, 1, 1, 8, 4).write(new byte[4]),
					"Invalid image counter (read 4, expected: 1, 2 or 3)");
			expectError(reader, new ReaderRun(magic, 0, 2, 8, 1).write(new byte[2]),
					"Invalid image size (read 0x2, expected: non-zero)");
			// One row of two 8-bit pixels needs 2 data bytes, so 3 bytes fails the size check.
			expectError(reader, new ReaderRun(magic, 1, 2, 8, 1).write(new byte[3]),
					"File size is not consistent with info from file header");
			ReaderRun whole = new ReaderRun(magic, 1, 1, 8, 1);
			String cut = whole.write(new byte[0]);
			// Overwrites the file with the first 200 of the 1032 header bytes, so reading ends
			// inside the header.
			Files.write(Paths.get(cut), Arrays.copyOf(whole.header.array(), 200));
			expectError(reader, cut, "Premature end of file reached while reading header at offset ");
		}
	}

	/**
	 * Without an ImageJ window the message lands in the standard output captured by run; the check
	 * also demands that no image was opened.
	 */
	private static void expectError(PlugIn reader, String path, String message) throws Exception {
		String printed = ReaderRun.run(reader, path, ReaderRun.AS_IS);
		assertTrue(reader.getClass().getSimpleName() + ": " + printed, printed.contains(message));
		assertEquals(0, ReaderRun.images().length);
	}
}
