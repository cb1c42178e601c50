/*
 * Reads a Hermes camera file into ImageJ. mpd_hermes_load checks an 8-byte signature, parses a
 * fixed 1032-byte little-endian header into a key/value map, and splits the remaining bytes into
 * frames per counter, which it leaves in three static lists. run then asks the user how to map the
 * 8-bit, 16-bit or 64-bit pixel data. It builds one ImageStack per counter from those lists and
 * shows each one as an image whose Info property lists the header values. The static lists hold
 * data only after a load, and each load replaces them, so run must call the loader before it reads
 * them.
 */
package com.mivotix.Hermes_Reader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * ImageJ plugin: ImageJ calls run, which does all the work on the calling thread and reports any
 * failure through the ImageJ status bar and a message box.
 */
public class Hermes_Reader_1v01A implements PlugIn {
	
	/**
	 * 8-bit frames. The outer index is the counter (0..cnt-1) and the inner index is the frame
	 * number. mpd_hermes_load fills it only when bpp is 8; otherwise each inner list stays empty.
	 */
	private static ArrayList<ArrayList<byte[]>> mpd_byte_images;
	/**
	 * 16-bit frames, already decoded from little-endian byte pairs, indexed the same way as the
	 * byte lists. The RADIO_CAL import path rewrites these arrays in place.
	 */
	private static ArrayList<ArrayList<short[]>> mpd_short_images;
	/**
	 * 64-bit frames decoded as little-endian doubles, indexed by counter and then by frame.
	 */
	private static ArrayList<ArrayList<double[]>> mpd_double_images;
	
	/**
	 * Control runs file picker, header and frame load, format classification, option dialog, stack
	 * building, and then one displayed image per counter with its Info text. Cancelling either
	 * dialog returns without showing anything.
	 */
	@Override
	public void run(String arg) {
		// Any exception here, including a NullPointerException from a header key that is absent,
		// ends up in the catch block below and is shown to the user.
		try {
			/* variables definition */
			int map_case;
			// Internal tags for the pixel format, chosen from bpp, cnt and dc12s; they select both
			// the dialog choices and the conversion branch.
			final int CASE_UINT8  = 1;
			final int CASE_INT8   = 2;
			final int CASE_UINT16 = 3;
			final int CASE_INT16  = 4;
			final int CASE_DOUBLE = 5;
	
			String[] choices = null;
			String choices_dfl = null;
			// These labels double as identifiers: the chosen radio button's text is compared with
			// them by equals, so changing a label's wording changes both the dialog and the
			// matching branch at once.
			final String RADIO_FL      = "convert to 32-bit float";
			final String RADIO_FLA     = "convert all data to 32-bit float";
			final String RADIO_UFLA    = "import the unsigned data as is " +
					                     "and convert the signed data to 32-bit float";
			final String RADIO_CAL     = "import all data as is and use an ImageJ " +
			                             "calibration function for the signed data";
			final String RADIO_ISWARN  = "import all data as is " +
					                     "(ImageJ will interpret the signed data as unsigned)";
			final String RADIO_IS      = "import as is";
			String msg = null;

			/* the program flow starts from here */
			OpenDialog dia_path = new OpenDialog("Open Hermes file ...", null);
			String path;

			// getPath returns null when the user cancels the file dialog.
			path = dia_path.getPath();
			if (path == null)
				return;			
			IJ.showStatus("Loading '" + path + "' ...");
			// Parses the whole file and fills the static frame lists as a side effect; nothing
			// below reads those lists before this call.
			HashMap<?,?> data = mpd_hermes_load(path);
			int cols = mpd_int(data, "cols");
			int rows = mpd_int(data, "rows");
			int bpp  = mpd_int(data, "bpp");
			int dc12s = mpd_int(data, "dc12s");
			int cnt  = mpd_int(data, "cnt");
			// frame_num is stored as a Long by the loader; mpd_int parses its text, so a count
			// above Integer.MAX_VALUE would fail here.
			int frame_num = mpd_int(data, "frame_num");

			// One stack per counter; cnt is limited to 1, 2 or 3 by the loader.
			ImageStack[] stacks = new ImageStack[cnt];
			
			// check image format
			map_case = 0;
			// A nonzero dc12s marks the counters after the first as signed, but only when there is
			// more than one counter. For example, bpp 16 with cnt 2 and dc12s 1 gives CASE_INT16,
			// while cnt 1 with dc12s 1 stays CASE_UINT16.
			if (bpp == 8 ) {
				map_case = CASE_UINT8;
				if (cnt > 1 && dc12s != 0)
					map_case = CASE_INT8;
			}
			if (bpp == 16) {
				map_case = CASE_UINT16;
				if (cnt > 1 && dc12s != 0)
					map_case = CASE_INT16;
			}
			// 64-bit data is always treated as doubles, whatever cnt or dc12s hold.
			if (bpp == 64) {
				map_case = CASE_DOUBLE;
			}

			
			switch (map_case) {			
			case CASE_UINT8:
				choices     = new String[] { RADIO_FL, RADIO_IS };
				choices_dfl = RADIO_IS;
				msg         = "the file contains 8-bit unsigned data,\n" +
				              "how should this data be imported?";
				break;
			case CASE_INT8:
				choices = new String[] { RADIO_FLA, RADIO_UFLA, RADIO_ISWARN };
				choices_dfl = RADIO_FLA;
				msg         = "the file contains 8-bit unsigned and " +
	                          "8-bit signed data,\n" +
				              "how should this data be imported?";
				break;
			case CASE_UINT16:
				choices     = new String[] { RADIO_FL, RADIO_IS };
				choices_dfl = RADIO_IS;
				msg         = "the file contains 16-bit unsigned data,\n" +
				              "how should this data be imported?";
				break;
			case CASE_INT16:
				choices = new String[] { RADIO_FLA, RADIO_UFLA, RADIO_ISWARN, RADIO_CAL };
				choices_dfl = RADIO_FLA;
				msg         = "the file contains 16-bit unsigned and 16-bit signed data,\n" +
				              "how should this data be imported?";
				break;
			case CASE_DOUBLE:	
				msg = "the file contains 64-bit double data and it will be converted into 32-bit float";
			    choices = new String[] { RADIO_FLA };
				choices_dfl = RADIO_FLA;
				break;
			// The loader rejects any bpp other than 8, 16 or 64, so map_case is zero only if those
			// two checks drift apart.
			default:
				throw new Exception("internal error");
			}
			
			// dialog initialization
			GenericDialog dia_map = new GenericDialog("Hermes_Reader: import options");
			// The group has as many rows as choices and one column, so the options are stacked
			// vertically with choices_dfl preselected.
			dia_map.addRadioButtonGroup(msg, choices, choices.length, 1, choices_dfl);
			
			// dialog show
			dia_map.showDialog();
			if (dia_map.wasCanceled())
				return;
			
			// get the dialog choice
			String choice = dia_map.getNextRadioButton();			
			
			// set when the signed data was shifted and needs a calibration function
			boolean add_cal_fun = false;

			// Prepare data
			for (int i = 0; i < cnt; i++) {
				// create stack for images
				stacks[i] = new ImageStack(cols,rows);
				// add images to stack
				String slabel = "";
				// One slice per frame, in file order. slabel is reassigned for each slice, so it
				// always describes the current counter.
				for (int f = 0; f < frame_num; f++) {
					ImageProcessor o;
					if (map_case == CASE_DOUBLE) {
						// we have only one choice here: convert to 32-bit float image
						slabel = "signed";
						// Doubles are narrowed to float by this FloatProcessor constructor; values
						// outside float range or needing more precision lose it.
						o = new FloatProcessor(cols, rows, mpd_double_images.get(i).get(f));
					}
					else if (map_case == CASE_UINT8 &&
							choice.equals(RADIO_FL)) {
						slabel = "unsigned";							
						// Unsigned float conversion: a byte 0xFF becomes 255.0.
						o = new FloatProcessor(cols, rows, mpd_ba2fa(mpd_byte_images.get(i).get(f), false));
					} else if (map_case == CASE_UINT8 &&
							choice.equals(RADIO_IS)) {
							slabel = "unsigned";
							o = new ByteProcessor(cols, rows, mpd_byte_images.get(i).get(f));
					} else if (map_case == CASE_INT8 &&
							choice.equals(RADIO_FLA)) {
						// In the mixed signed cases, counter 0 is always read as unsigned and
						// every later counter as signed.
						if (i == 0) {
							slabel = "unsigned";							
							o = new FloatProcessor(cols, rows, mpd_ba2fa(mpd_byte_images.get(i).get(f), false));
						} else {
							slabel = "signed";
							o = new FloatProcessor(cols, rows, mpd_ba2fa(mpd_byte_images.get(i).get(f), true));
						}
					} else if (map_case == CASE_INT8 &&
							choice.equals(RADIO_UFLA)) {
						if (i == 0) {
							slabel = "unsigned";
							o = new ByteProcessor(cols, rows, mpd_byte_images.get(i).get(f));
						} else {
							slabel = "signed";
							o = new FloatProcessor(cols, rows, mpd_ba2fa(mpd_byte_images.get(i).get(f), true));
						}
					} else if (map_case == CASE_INT8 &&
							choice.equals(RADIO_ISWARN)) {
						if (i == 0)
							slabel = "unsigned";
						else
							slabel = "signed";
						// The raw signed bytes go into a ByteProcessor unchanged, so -1 is
						// displayed as 255; the dialog text warns the user of this.
						o = new ByteProcessor(cols, rows, mpd_byte_images.get(i).get(f));
					} else if (map_case == CASE_UINT16 &&
							choice.equals(RADIO_FL)) {
						slabel = "unsigned";							
						o = new FloatProcessor(cols, rows, mpd_sa2fa(mpd_short_images.get(i).get(f), false));
					} else if (map_case == CASE_UINT16 &&
							choice.equals(RADIO_IS)) {
						slabel = "unsigned";
						// The null colour model leaves ImageJ's default grey lookup table in
						// place.
						o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), /*cm*/ null);
					} else if (map_case == CASE_INT16 &&
							choice.equals(RADIO_FLA)) {
						if (i == 0) {
							slabel = "unsigned";
							o = new FloatProcessor(cols, rows, mpd_sa2fa(mpd_short_images.get(i).get(f), false));
						} else {
							slabel = "signed";
							o = new FloatProcessor(cols, rows, mpd_sa2fa(mpd_short_images.get(i).get(f), true));
						}
					} else if (map_case == CASE_INT16 &&
							choice.equals(RADIO_UFLA)) {
						if (i == 0) {
							slabel = "unsigned";
							o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), /*cm*/ null);
						} else {
							slabel = "signed";
							o = new FloatProcessor(cols, rows, mpd_sa2fa(mpd_short_images.get(i).get(f), true));
						}
					} else if (map_case == CASE_INT16 &&
							choice.equals(RADIO_ISWARN)) {
						if (i == 0)
							slabel = "unsigned";
						else
							slabel = "signed";
						o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), /*cm*/ null);
					} else if (map_case == CASE_INT16 &&
							choice.equals(RADIO_CAL)) {
						/* The signed data is shifted by 2^15 so that it can be
						   stored as unsigned; a calibration function maps it back. */
						if (i == 0) {			
							slabel = "unsigned";
							o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), null);
						} else {
							// The compound assignment narrows the result of subtracting 32768
							// back to short, which flips the sign
							// bit. For example, -5 (0xFFFB) becomes 0x7FFB, which ImageJ reads as
							// 32763; the calibration then gives -32768 + 32763 = -5. This rewrites
							// the loaded arrays in place.
							for(int j = 0; j < mpd_short_images.get(i).get(f).length; j++) {
								// Each frame array is shifted exactly once, because each (counter,
								// frame) pair is visited once per run call.
								mpd_short_images.get(i).get(f)[j] -= 32768;
							}
							add_cal_fun = true;
							slabel = "signed";
							o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), null);
						}
					}
					else
						throw new Exception("internal error");
					// With dgen 3, counter index 1 is labelled Third Gate and index 2 Second Gate;
					// the Info text below uses the same mapping, so both must change together.
					if (mpd_int(data, "dgen") == 3) {
						if (i == 0)
							stacks[i].addSlice("counter #" + (i+1) + "/" + cnt + ", First Gate, " + slabel, o);
						else if (i == 1)
							stacks[i].addSlice("counter #" + (i+1) + "/" + cnt + ", Third Gate, " + slabel, o);
					    else
							stacks[i].addSlice("counter #" + (i+1) + "/" + cnt + ", Second Gate, " + slabel, o);
					} else if (mpd_int(data, "dgen") == 2) {
						// With dgen 2, every counter after the first is labelled Second Gate.
						if (i == 0)
							stacks[i].addSlice("counter #" + (i+1) + "/" + cnt + ", First Gate, " + slabel, o);			
			            else
							stacks[i].addSlice("counter #" + (i+1) + "/" + cnt + ", Second Gate, " + slabel, o);
					} else
						stacks[i].addSlice("counter #" + (i+1) + "/" + cnt + ", " + slabel, o);
				}
			}
			
			// send a confirmation message and append image information as Properties
			IJ.showStatus("Hermes file successfully opened (images: " + cnt + ")");

			// Runs after all stacks are built, because add_cal_fun is known only once every
			// counter has been converted.
			for (int i = 0; i < cnt; i++) {
				// The window title is the full file path, so all counters of one file share a
				// title.
				ImagePlus tmp = new ImagePlus(path, stacks[i]);
				// Only the signed counters (index 1 and up) were shifted, so only they get the
				// calibration. Counter 0 keeps raw unsigned values.
				if (add_cal_fun && i > 0) {
					double[] coeff = new double[2];
					// Straight-line calibration y = coeff[0] + coeff[1]*x; a stored 32763 reads
					// back as -32768 + 32763 = -5.
					coeff[0] = -32768.0;
					coeff[1] = 1.0;
					Calibration cal = tmp.getCalibration();
					cal.setFunction(Calibration.STRAIGHT_LINE, coeff, "gray value");
				}

				StringBuffer buf = new StringBuffer();
				// The header block differs only in the gate name on the Counter line; for dgen 2
				// or 3 the gate name follows the same index mapping as the slice labels.
				if (mpd_int(data, "dgen") == 2 || mpd_int(data, "dgen") == 3 ) {
					if(i == 0) {
						// The firmware version is the raw 16-bit value divided by 100 with the
						// sub-version letter appended, e.g. 123 and letter A give "1.23A". The
						// 10*hit value is passed to mpd_scale, which counts it in nanoseconds.
						buf.append("Hermes serial number: " + mpd_string(data, "devid")
								+ "\nFirmware version: " + (float)(mpd_int(data, "version")/100.0) + mpd_string(data, "custom_ver")
								+"\nUnique camera ID: " + mpd_string(data, "sernumb")
								+" \nAcquisition date: " + mpd_string(data, "date")
								+"\nCounter #: " + (i+1) + "/" + cnt + ", First Gate"
								+"\nHardware integration time: " + mpd_scale(10*mpd_int(data, "hit"))
								+"\nSummed frames: " + mpd_int(data, "sufr")
								+"\nDeadtime correction enabled: " + mpd_int(data, "dce")
								+"\nNumber of frames: " + mpd_lng(data, "nframes")
								+"\nNumber of pixels: " + mpd_int(data, "pixels")
								+"\n"
								);
					}
					if(i == 1) {
						if (mpd_int(data, "dgen") == 2) {
							buf.append("Hermes serial number: " + mpd_string(data, "devid")
									+ "\nFirmware version: " + (float)(mpd_int(data, "version")/100.0) + mpd_string(data, "custom_ver")
									+"\nUnique camera ID: " + mpd_string(data, "sernumb")
									+" \nAcquisition date: " + mpd_string(data, "date")
									+"\nCounter #: " + (i+1) + "/" + cnt + ", Second Gate"
									+"\nHardware integration time: " + mpd_scale(10*mpd_int(data, "hit"))
									+"\nSummed frames: " + mpd_int(data, "sufr")
									+"\nDeadtime correction enabled: " + mpd_int(data, "dce")
									+"\nNumber of frames: " + mpd_lng(data, "nframes")
									+"\nNumber of pixels: " + mpd_int(data, "pixels")
									+"\n"
									);
						} else {
							buf.append("Hermes serial number: " + mpd_string(data, "devid")
									+ "\nFirmware version: " + (float)(mpd_int(data, "version")/100.0)+mpd_string(data, "custom_ver")
									+"\nUnique camera ID: " + mpd_string(data, "sernumb")
									+" \nAcquisition date: " + mpd_string(data, "date")
									+"\nCounter #: " + (i+1) + "/" + cnt + ", Third Gate"
									+"\nHardware integration time: " + mpd_scale(10*mpd_int(data, "hit"))
									+"\nSummed frames: " + mpd_int(data, "sufr")
									+"\nDeadtime correction enabled: " + mpd_int(data, "dce")
									+"\nNumber of frames: " + mpd_lng(data, "nframes")
									+"\nNumber of pixels: " + mpd_int(data, "pixels")
									+"\n"
									);
						}
					}
					// With dgen 2 and three counters, index 2 matches none of these blocks, so its
					// Info text starts directly with the optional lines below.
					if(i == 2 && mpd_int(data, "dgen") == 3) {
						buf.append("Hermes serial number: " + mpd_string(data, "devid")
								+ "\nFirmware version: " + (float)(mpd_int(data, "version")/100.0) + mpd_string(data, "custom_ver")
								+"\nUnique camera ID: " + mpd_string(data, "sernumb")
								+" \nAcquisition date: " + mpd_string(data, "date")
								+"\nCounter #: " + (i+1) + "/" + cnt + ", Second Gate"
								+"\nHardware integration time: " + mpd_scale(10*mpd_int(data, "hit"))
								+"\nSummed frames: " + mpd_int(data, "sufr")
								+"\nDeadtime correction enabled: " + mpd_int(data, "dce")
								+"\nNumber of frames: " + mpd_lng(data, "nframes")
								+"\nNumber of pixels: " + mpd_int(data, "pixels")
								+"\n"
								);
					}
				} else {
					// Without multigate both branches produce the same text apart from the counter
					// number.
					if(i == 0) {
						buf.append("Hermes serial number: " + mpd_string(data, "devid")
								+ "\nFirmware version: " + (float)(mpd_int(data, "version")/100.0) + mpd_string(data, "custom_ver")
								+"\nUnique camera ID: " + mpd_string(data, "sernumb")
								+" \nAcquisition date: " + mpd_string(data, "date")
								+"\nCounter #: " + (i+1) + "/" + cnt
								+"\nHardware integration time: " + mpd_scale(10*mpd_int(data, "hit"))
								+"\nSummed frames: " + mpd_int(data, "sufr")
								+"\nDeadtime correction enabled: " + mpd_int(data, "dce")
								+"\nNumber of frames: " + mpd_lng(data, "nframes")
								+"\nNumber of pixels: " + mpd_int(data, "pixels")
								+"\n"
								);
					} else {
						buf.append("Hermes serial number: " + mpd_string(data, "devid")
								+ "\nFirmware version: " + (float)(mpd_int(data, "version")/100.0) + mpd_string(data, "custom_ver")
								+"\nUnique camera ID: " + mpd_string(data, "sernumb")
								+" \nAcquisition date: " + mpd_string(data, "date")
								+"\nCounter #: " + (i+1) + "/" + cnt
								+"\nHardware integration time: " + mpd_scale(10*mpd_int(data, "hit"))
								+"\nSummed frames: " + mpd_int(data, "sufr")
								+"\nDeadtime correction enabled: " + mpd_int(data, "dce")
								+"\nNumber of frames: " + mpd_lng(data, "nframes")
								+"\nNumber of pixels: " + mpd_int(data, "pixels")
								+"\n"
								);
					}
				}
				// Optional sections are appended only when their enabling header value is nonzero,
				// which keeps the Info text short.
				if(mpd_int(data, "frames_multi_sync") != 0)
					buf.append("Frames per sync-in pulse: " + mpd_int(data, "frames_multi_sync") + "\n");
				if(mpd_int(data, "averaged") != 0)
					buf.append("Image is averaged: " + mpd_int(data, "averaged") +
							"\nAveraged counter: " + mpd_int(data, "averaged_counter") +
							"\nNumber of averaged frames: " + mpd_int(data, "nimages_avr") + "\n");
				// Each counter index has its own duty-cycle field and coarse gate fields: igdc/cg1
				// for index 0, ig2dc/cg2 for index 1 and ig3dc/cg3 for index 2.
				if(i==0) {
					buf.append("Internal gate duty-cycle: " + mpd_int(data, "igdc") + "%\n");
					if(mpd_int(data, "cg1en") != 0 ) {
						buf.append("Coarse gate 1 start position: " + mpd_scale(10*mpd_int(data, "cg1start"))
								+ "\nCoarse gate 1 stop position: " + mpd_scale(10*mpd_int(data, "cg1stop"))
								+ "\n"
								);
					}
				}
				if(i==1) {
					buf.append("Internal gate duty-cycle: " + mpd_int(data, "ig2dc") + "%\n");
					if(mpd_int(data, "cg2en") != 0 ) {
						buf.append("Coarse gate 2 start position: " + mpd_scale(10*mpd_int(data, "cg2start"))
								+ "\nCoarse gate 2 stop position: " + mpd_scale(10*mpd_int(data, "cg2stop"))
								+ "\n"
								);
					}
				}
				if(i==2) {
					buf.append("Internal gate duty-cycle: " + mpd_int(data, "ig3dc") + "%\n");
					if(mpd_int(data, "cg3en") != 0 ) {
						buf.append("Coarse gate 3 start position: " + mpd_scale(10*mpd_int(data, "cg3start"))
								+ "\nCoarse gate 3 stop position: " + mpd_scale(10*mpd_int(data, "cg3stop"))
								+ "\n"
								);
					}
				}
				// Printed for every counter.
				buf.append("Holdoff time: " + mpd_int(data, "hot") + " ns"
						+ "\nBackground subtraction enabled: " + mpd_int(data, "bse")
						+ "\n"
						);
				
				if(mpd_int(data, "fen") != 0 ) {
					// The bin value is divided by 1000 before printing, e.g. 250 prints as 0.25
					// ps; fflen goes through mpd_scale after being multiplied by 10.
					buf.append("FLIM enabled: " + mpd_int(data, "fen")
							+ "\nFLIM shift: " + mpd_int(data, "fshift") + "%"
							+ "\nFLIM steps: " + mpd_int(data, "fsteps")
							+ "\nFLIM frame length: " + mpd_scale(10*mpd_lng(data, "fflen"))
							+ "\nFLIM bin width: " + mpd_int(data, "bin")/1000.0F + " ps"
							+ "\n"
							);
				}
				
				if(mpd_int(data, "dgen") == 2) {
					// dgstart is read back through mpd_short so its sign survives, e.g. -200
					// prints as -200 rather than 65336.
					buf.append("Multigate enabled: " + mpd_int(data, "dgen")
							+ "\nDualGate start position: " + mpd_short(data, "dgstart")
							+ "\nDualGate 1st gate width: " + mpd_int(data, "dgfirst") + "%"
							+ "\nDualGate 2nd gate width: " + mpd_int(data, "dgsecond") + "%"
							+ "\nDualGate gap: " + mpd_int(data, "dggap")
							+ "\nDualGate bin width: " + mpd_int(data, "dgbin")/1000.0F + " ps"
							+ "\n"
							);
				}
				
				if(mpd_int(data, "dgen") == 3) {
					buf.append("Multigate enabled: " + mpd_int(data, "dgen")
						+ "\nTripleGate start position: " + mpd_short(data, "dgstart")
						+ "\nTripleGate 1st gate width: " + mpd_int(data, "dgfirst") + "%"
						+ "\nTripleGate 2nd gate width: " + mpd_int(data, "dgsecond") + "%"
						+ "\nTripleGate 3rd gate width: " + mpd_int(data, "dgthird") + "%"
						+ "\nTripleGate first gap: " + mpd_int(data, "dggap")
						+ "\nTripleGate second gap: " + mpd_int(data, "dggap2")
						+ "\nTripleGate bin width: " + mpd_int(data, "dgbin")/1000.0F + " ps"
						+ "\n"
						);
				}
				
				// Wavelength fields are printed as read, in nm, only when pdem is nonzero.
				if(mpd_int(data, "pdem") != 0 ) {
					buf.append("PDE measurement: " + mpd_int(data, "pdem")
							+ "\nPDE start wavelength: " + mpd_int(data, "pdestartwl") + " nm"
							+ "\nPDE stop wavelength: " + mpd_int(data, "pdestopwl") + " nm"
							+ "\nPDE step: " + mpd_int(data, "pdestep") + " nm"
							+ "\n"
							);
				}
				
				// ImageJ shows the "Info" property in its image information view, so this text is
				// what the user sees as file metadata.
				tmp.setProperty("Info", buf.toString());
				  
				tmp.show();			
			}
		} catch (Exception e) {
			// The status bar and a dialog both show the message; for exceptions that carry no
			// message this is the text "null".
			IJ.showStatus("Error: " + e.getMessage());
			IJ.showMessage("Hermes_Reader error", e.getMessage());
		}
	}
	
	/**
	 * Map values are boxed Integer, Long, Short, Character or String; every helper parses their
	 * text form, so any numeric type that fits in an int can be read this way. A missing key
	 * throws NullPointerException.
	 */
	private static int mpd_int(HashMap<?,?> map, String key) {
		return Integer.parseInt(map.get(key).toString());
	}
	
	/**
	 * Used for the 32-bit unsigned header fields (nframes, fflen), which can exceed
	 * Integer.MAX_VALUE.
	 */
	private static long mpd_lng(HashMap<?,?> map, String key) {
			return Long.parseLong(map.get(key).toString());
	}
	
	/**
	 * Returns the fixed-width text as stored, with any padding characters from the header still
	 * included.
	 */
	private static String mpd_string(HashMap<?,?> map, String key) {
		return map.get(key).toString();
	}

	/**
	 * Parses as short so that out-of-range text throws; the result is widened back to int for
	 * printing.
	 */
	private static int mpd_short(HashMap<?,?> map, String key) {
		return Short.parseShort(map.get(key).toString());
	}
	
	/**
	 * Divides by 1000 up to three times while the value is above 1000 and advances the unit each
	 * time. For example 15000 ns ends as about 15 us, while exactly 1000 stays "1000.0 ns" because
	 * the test is strict.
	 */
	private static String mpd_scale(double val) {
		String[] units = {"ns","us","ms","s"};
		int u = 0;
		
		for (int i = 0; i < units.length -1; i++)
		if(val > 1000) {
			val = val * 0.001;
			u++;
		}
		return (val + " " + units[u]);
	}
	
	// converts byte array to signed or unsigned float array
	private static float[] mpd_ba2fa(byte[] ba, boolean is_signed) {
		// The sign choice decides how the top bit is read: byte 0xFF becomes -1.0 when signed and
		// 255.0 when unsigned. The output has the same length as the input.
		float[] fa = new float[ba.length];
		for (int i = 0; i < ba.length; i++) {
			if (is_signed) {
				fa[i] = ba[i];
			} else { 
				fa[i] = ba[i] & 0xFF;
			}
		}
		return fa;
	}
	
	// converts short array to signed or unsigned float array
	private static float[] mpd_sa2fa(short[] sa, boolean is_signed) {
		// Same rule for 16 bits: 0xFFFF gives -1.0 when signed and 65535.0 when unsigned.
		float[] fa = new float[sa.length];
		for (int i = 0; i < sa.length; i++) {
			if (is_signed) {
				fa[i] = sa[i];
			} else {
				fa[i] = sa[i] & 0xFFFF;
			}
		}
		return fa;
	}
	
	/**
	 * Reads the header field by field in a fixed order and keeps head_pos as the byte offset
	 * reported in end-of-file errors, so every field's bytes must be counted exactly once. It then
	 * derives the frame count from the file length and fills the static frame lists. The returned
	 * map holds every header value plus frame_num.
	 */
	private static HashMap<String,Object> mpd_hermes_load(String fname)
			throws Exception
	{
		/* constants definition */
		final String ERR_HEOF   = "Premature end of file reached while reading header at offset ";
		final String ERR_FORMAT = "File format not recognized";
		final String ERR_ISIZE  = "Invalid image size";
		final String ERR_DEPTH  = "Invalid image depth";
		final String ERR_COUNT  = "Invalid image counter";
		final String ERR_FLEN   = "File size is not consistent with info from file header";
		final String ERR_FEOF   = "Premature end of file reached while reading frame number ";

		/* variables definition */
		HashMap<String,Object> ret;
		BufferedInputStream buf;
		
		ret = new HashMap<String,Object>();
		// The stream is closed in the finally block below on every path, including exceptions
		// thrown by reads.
		buf = new BufferedInputStream(new FileInputStream(fname));
		try {
		long file_len = new File(fname).length();
		// This equals the sum of all header field and reserved sizes read below, so the frame data
		// starts exactly here; adding or resizing a header field means changing this constant.
		long head_len = 1032; // in bytes
		long head_pos = 0;

		int byte0, byte1, byte2, byte3;

/******** HEADER INFORMATION ********/
		byte[] magic = new byte[8];
		// The first eight bytes must equal this exact signature, or the file is rejected.
		byte[] magic_hermes = { 77, 80, 68, -1, 4, 0, 0, 0 };
		if (buf.read(magic) != magic.length) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		if (!Arrays.equals(magic, magic_hermes)) {
			buf.close();
			throw new Exception(ERR_FORMAT);
		}
		head_pos += magic.length;
		
		//sernumb(10),devid(32)
		byte[] sernumb = new byte[10];	
		buf.read(sernumb);
		// Decoded with the platform default charset at fixed width; trailing padding bytes stay in
		// the string.
		String sernumb_s = new String(sernumb, 0, 10);
		ret.put("sernumb",sernumb_s);
		head_pos += sernumb.length;
		byte[] devid = new byte[32];	
		buf.read(devid);
		String devid_s = new String(devid, 0, 32);
		ret.put("devid",devid_s);
		head_pos += devid.length;
		
		//version(2),(1)segment sub_ver,(20)segment datetime
		// version (2)
		byte0  = buf.read();
		byte1  = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		// Two-byte fields are little-endian: low byte first, e.g. bytes 0x7B, 0x00 give 123.
		ret.put( "version", byte0 + 256*byte1);
		// sub_ver (1), stored as a letter starting at 'A'
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		// The stored byte is an offset from 'A': 0 gives 'A' and 1 gives 'B'.
		ret.put("custom_ver", (char)(byte0 + 65));
		// acquisition date (20)
		byte[] date = new byte[20];	
		buf.read(date);
		String date_s = new String(date, 0, 20);
		ret.put("date",date_s);
		
		head_pos += date.length;
		
		//reserved0(35)
		if (buf.read(new byte[35]) != 35) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 35;
		
		//rows(1),cols(1),bpp(1),cnt(1)
		int rows, cols, bpp, cnt;
		// Each dimension is a single byte, so rows and cols range from 1 to 255 once the zero
		// check below passes.
		rows = buf.read();
		cols = buf.read();
		bpp  = buf.read();
		cnt  = buf.read();
		if (rows == -1 || cols == -1 || bpp == -1 || cnt == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		if (rows == 0 || cols == 0) {
			buf.close();
			throw new Exception(ERR_ISIZE + " (read " + rows + "x" + cols + ", expected: non-zero)");
		}
		if (bpp != 8 && bpp != 16 && bpp != 64) {
			buf.close();
			throw new Exception(ERR_DEPTH + " (read " + bpp + ", expected: 8, 16 or 64)");
		}
		if (cnt != 1 && cnt != 2 && cnt != 3) {
			buf.close();
			throw new Exception(ERR_COUNT + " (read " + cnt + ", expected: 1, 2 or 3)");
		}
		head_pos += 4;
		ret.put("rows",     rows);
		ret.put("cols",     cols);
		ret.put("bpp",      bpp );
		ret.put("cnt",      cnt );
		
		//hit(2),sufr(2),dce(1),igdc(1),hot(2),bse(1),dc12s(1)
		int pixels;
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put( "hit", byte0 + 256*byte1);
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put( "sufr", byte0 + 256*byte1);
		
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put( "dce", byte0);
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put( "igdc", byte0);
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put( "hot", byte0 + 256*byte1);
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put( "bse", byte0);
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put( "dc12s", byte0);
		
		//total captured frames(4),averaged(1),counter_used(1),frames_averaged(2),ig2dc(1),ig3dc(1),multi-pulse(2),pixels(2)
		//total captured frames(4)
		
		byte0 = buf.read();
		byte1 = buf.read();
		byte2 = buf.read();
		byte3 = buf.read();
		
		
		if (byte0 == -1 || byte1 == -1 || byte2 == -1 || byte3 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 4;
		// Four bytes, little-endian, built in long arithmetic so that values with the top bit set
		// stay positive, e.g. FF FF FF FF gives 4294967295.
		ret.put("nframes", byte0 + byte1*256L + byte2*256L*256L + byte3*256L*256L*256L);
		
		// averaged (1)
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("averaged",byte0);
		
		// counter_used (1)
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("averaged_counter",byte0);
		
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("nimages_avr", byte0 + 256*byte1);
		
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put( "ig2dc", byte0);
		
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put( "ig3dc", byte0);

		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put( "frames_multi_sync", byte0 + 256*byte1);
		
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put( "pixels", byte0 + 256*byte1);
		// The pixel count per frame stored in the header; zero means a full rows*cols frame.
		pixels = byte0 + 256*byte1;
		
		if(pixels == 0) {
			pixels = rows * cols;
		}
		
		//reserved1(72)
		if (buf.read(new byte[72]) != 72) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 72;
		
		//fen(1),fshift(2),fsteps(2),fflen(4),bin(2)
		//fen
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("fen", byte0);
		
		//fshift (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("fshift", byte0 + 256*byte1);
		
		// fsteps (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("fsteps",byte0 + 256*byte1);
		
		//fflen
		byte0 = buf.read();
		byte1 = buf.read();
		byte2 = buf.read();
		byte3 = buf.read();
		if (byte0 == -1 || byte1 == -1 || byte2 == -1 || byte3 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 4;
		ret.put("fflen", byte0 + byte1*256L + byte2*256L*256L + byte3*256L*256L*256L);
		
		//ffbin
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("bin",byte0 + 256*byte1);
		
		//reserved2(9)
		if (buf.read(new byte[9]) != 9) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 9;
		
		//dgen dgstart dgfirst dgsecond dgthird dggap dggap2 dgbin
		// dgen (1)
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put( "dgen", byte0);
		
		//dgstart (signed)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		// dgstart is the only signed two-byte field. Combining the bytes and casting to short
		// keeps the sign, e.g. bytes 0x38, 0xFF give 0xFF38, which is -200.
		short s = (short)( (byte1 << 8 ) | ( byte0 & 0xff) );
		ret.put("dgstart",s);
		
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("dgfirst", byte0);
		
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("dgsecond", byte0);
		
		// dgthird (1*8)
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("dgthird", byte0);
		
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("dggap",byte0 + 256*byte1);
		
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("dggap2",byte0 + 256*byte1);
		
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("dgbin",byte0 + 256*byte1);
		
		//cg1en cg1start cg1stop
		 // cg1en (1)
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("cg1en",byte0);
		// cg1start (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put( "cg1start", byte0 + 256*byte1);
		
		// cg1stop (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put( "cg1stop", byte0 + 256*byte1);
		
		// cg2en (1)
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put( "cg2en",byte0);
		// cg2start (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("cg2start", byte0 + 256*byte1);
		
		// cg2stop (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("cg2stop", byte0 + 256*byte1);
		
		// cg3en (1)
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("cg3en",byte0);
		// cg3start (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("cg3start", byte0 + 256*byte1);
		
		// cg3stop (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("cg3stop", byte0 + 256*byte1);
		
		//reserved3(53)
		if (buf.read(new byte[53]) != 53) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 53;
		
		// pdem (1)
		byte0 = buf.read();
		if (byte0 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 1;
		ret.put("pdem",byte0);
		
		// pdestartwl (2)
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1){
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("pdestartwl", byte0 + 256*byte1);
		
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("pdestopwl",byte0 + 256*byte1);
		
		byte0 = buf.read();
		byte1 = buf.read();
		if (byte0 == -1 || byte1 == -1) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 2;
		ret.put("pdestep",byte0 + 256*byte1);
		
		//reserved4(717)
		if (buf.read(new byte[717]) != 717) {
			buf.close();
			throw new Exception(ERR_HEOF + head_pos);
		}
		head_pos += 717;
		
/******** IMAGES CONTENT ********/
		int frame_len  = rows*cols;
		int pixels_len = pixels;
		if (bpp == 16 ) {
			frame_len  *= 2;
			pixels_len *= 2;
		}
		if (bpp == 64 ) {
			frame_len  *= 8;
			pixels_len *= 8;
		}
		// The data after the header must be a whole number of frame groups, each holding one frame
		// per counter.
		if ((file_len - head_len) % (pixels_len*cnt) != 0) {
			buf.close();
			throw new Exception(ERR_FLEN);
		}
		
		// Example: 64x64, bpp 16, cnt 2 and pixels 0 give pixels_len 8192, so 163840 data bytes
		// after the header mean 10 frames per counter.
		long frame_num = (file_len - head_len) / (pixels_len*cnt);
		// Replaces any lists left from a previous load, so images from an earlier file are never
		// mixed in.
		mpd_byte_images  = new  ArrayList<ArrayList<byte[]>>();
		mpd_short_images = new  ArrayList<ArrayList<short[]>>();
		mpd_double_images  = new  ArrayList<ArrayList<double[]>>();
		
		for (int c = 0; c < cnt; c++) {
			mpd_byte_images.add(c, new  ArrayList<byte[]> ());
			mpd_short_images.add(c, new  ArrayList<short[]> ());
			mpd_double_images.add(c, new  ArrayList<double[]> ());
		}
				
		// Frames are interleaved in the file: for each frame index, one frame per counter follows
		// in counter order.
		for (int i = 0; i < frame_num; i++) {
			for (int c = 0; c < cnt; c++) {
				byte[] frame = new byte[frame_len];
				// Only pixels_len bytes are read into a frame_len buffer; when pixels is smaller
				// than rows*cols, the rest of the frame stays zero.
				if (buf.read(frame, 0, pixels_len) != pixels_len) {
					buf.close();
					throw new Exception(ERR_FEOF + i);
				}
				if (bpp == 16 ) {
					short[] sframe = new short[frame_len/2];
					for(int j = 0; j < frame_len/2; j++) {
						// Each pixel is a little-endian pair: frame[2j] is the low byte and
						// frame[2j+1] the high byte.
						sframe[j] = mpd_b2short(frame[j*2], frame[j*2 + 1]);
					}
					mpd_short_images.get(c).add(i, sframe);
				} else if (bpp == 64) {
					double[] dframe = new double[frame_len/8];
					ByteBuffer buffer = ByteBuffer.wrap(frame);
					// The buffer reads sequentially from position 0, so each getDouble consumes
					// the next 8 bytes.
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					for(int j = 0; j < frame_len/8; j++) {
						dframe[j] = buffer.getDouble();		
					}
					mpd_double_images.get(c).add(i, dframe);
				} else 
					mpd_byte_images.get(c).add(i, frame);
			}			
		}
		
		buf.close();
		// Stored as a Long; run reads it back through mpd_int.
		ret.put("frame_num", frame_num);		
		return ret;
		} finally {
			buf.close();
		}
	}
	
	private static short mpd_b2short (byte byte0, byte byte1) {
		// Masking each byte with 0xff stops sign extension before combining, e.g. low 0xFB and
		// high 0xFF give 0xFFFB, which the cast turns into -5.
		int r = ((byte1 & 0xff) << 8) | (byte0 & 0xff);
		return (short)(r & 0xffff);
	}
}
