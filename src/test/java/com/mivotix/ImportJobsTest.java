/*
 * Runs each import plug-in end to end through ReaderRun, which writes a header and frame data to a
 * temporary file, hands the plug-in the path and import choice, and lists the images left open;
 * the checks cover image shape, pixels, slice labels and info text.
 */
package com.mivotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivotix.Hermes_Reader.Hermes_Reader_1v01A;
import com.mivotix.SPC3_Reader.SPC3_Reader_2v40B;
import com.mivotix.SPC3_Reader.SPC3_Reader_2v40D;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;
import org.junit.After;
import org.junit.Test;

/** Each import command, run as ImageJ runs it, on a file of its kind. */
public class ImportJobsTest {

	/**
	 * Each test must start with no images, since ReaderRun.images lists every image in
	 * WindowManager and leftovers would break the counts.
	 */
	@After
	public void closeImages() {
		ReaderRun.closeAll();
	}

	@Test
	public void spc3Reader2v40BOpensA16BitFile() throws Exception {
		checkTwoFrame16BitSpc3(new SPC3_Reader_2v40B());
	}

	@Test
	public void spc3Reader2v40DOpensA16BitFile() throws Exception {
		checkTwoFrame16BitSpc3(new SPC3_Reader_2v40D());
	}

	private static void checkTwoFrame16BitSpc3(PlugIn reader) throws Exception {
		// Two rows, three columns, 16 bits and one counter, so the twelve shorts make two frames
		// of six pixels; 5000 at offset 112 must appear as 50.0 us.
		String path = new ReaderRun(ReaderRun.SPC3, 2, 3, 16, 1).set16(112, 5000)
				.write(ReaderRun.shorts(1, 2, 3, 4, 5, 6, 60000, 8, 9, 10, 11, 12));
		ReaderRun.run(reader, path, ReaderRun.AS_IS);

		ImagePlus[] imps = ReaderRun.images();
		assertEquals(1, imps.length);
		ImagePlus imp = imps[0];
		assertEquals(16, imp.getBitDepth());
		assertEquals(3, imp.getWidth());
		assertEquals(2, imp.getHeight());
		assertEquals(2, imp.getStackSize());
		assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6}, (short[]) imp.getStack().getPixels(1));
		// 60000 is written as the short -5536, so reading back 60000 shows the stack keeps raw
		// unsigned values.
		assertEquals(60000, imp.getStack().getProcessor(2).get(0, 0));
		assertEquals("counter #1/1, unsigned", imp.getStack().getSliceLabel(1));
		assertTrue(imp.getInfoProperty().contains("Hardware integration time: 50.0 us\n"));
	}

	@Test
	public void hermesReaderOpensATripleGateFile() throws Exception {
		// Three counters of one 1x2 8-bit frame each split the six bytes as {1,2}, {3,4}, {5,6};
		// 1500 at offset 238 must show as 1.5 ps.
		String path = new ReaderRun(ReaderRun.HERMES, 1, 2, 8, 3)
				.set8(228, 3).set16(229, -2).set8(231, 30).set8(232, 20).set8(233, 10)
				.set16(234, 4).set16(236, 5).set16(238, 1500)
				.write(new byte[] {1, 2, 3, 4, 5, 6});
		ReaderRun.run(new Hermes_Reader_1v01A(), path, ReaderRun.AS_IS);

		ImagePlus[] imps = ReaderRun.images();
		assertEquals(3, imps.length);
		// Counter 2 must carry the Third Gate label and counter 3 the Second Gate label.
		String[] gates = {"First Gate", "Third Gate", "Second Gate"};
		for (int c = 0; c < 3; c++) {
			ImageStack stack = imps[c].getStack();
			assertEquals("counter #" + (c + 1) + "/3, " + gates[c] + ", unsigned", stack.getSliceLabel(1));
			assertArrayEquals(new byte[] {(byte) (2 * c + 1), (byte) (2 * c + 2)}, (byte[]) stack.getPixels(1));
			String info = imps[c].getInfoProperty();
			assertTrue(info.contains("Counter #: " + (c + 1) + "/3, " + gates[c] + "\n"));
			assertTrue(info.contains("Multigate enabled: 3\nTripleGate start position: -2\n"
					+ "TripleGate 1st gate width: 30%\nTripleGate 2nd gate width: 20%\n"
					+ "TripleGate 3rd gate width: 10%\nTripleGate first gap: 4\n"
					+ "TripleGate second gap: 5\nTripleGate bin width: 1.5 ps\n"));
		}
	}
}
