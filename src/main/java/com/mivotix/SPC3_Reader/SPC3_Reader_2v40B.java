/*
 * Reads an SPC3 file into ImageJ. run asks for a path, and mpd_spc_load parses the fixed 1032-byte
 * little-endian header into a string-keyed map and fills the three static per-counter frame lists.
 * run then picks a pixel type from bpp, cnt and dc12s and asks how to import the data. It builds
 * one ImageStack per counter, with one slice per frame. Header values are read back through the
 * mpd_int, mpd_lng and mpd_string getters and written as each window's Info text, so mpd_spc_load
 * must finish before any stack is built.
 */
package com.mivotix.SPC3_Reader;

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

public class SPC3_Reader_2v40B implements PlugIn {

	/**
	 * Frames indexed first by counter, then by frame number; mpd_spc_load rebuilds all three lists
	 * on each call but fills only the one matching bpp (8 here, 16 and 64 below), leaving the
	 * other two with empty inner lists.
	 */
	private static ArrayList<ArrayList<byte[]>> mpd_byte_images;
	private static ArrayList<ArrayList<short[]>> mpd_short_images;
	private static ArrayList<ArrayList<double[]>> mpd_double_images;

	public void run(String arg) {
		try {

			OpenDialog dia_path = new OpenDialog("Open SPC3 file ...", null);
			String path = dia_path.getPath();
			if (path==null) return;
			IJ.showStatus("Loading '"+path+"' ...");

			// Fills the static frame lists as a side effect; every later get(i).get(f) depends on
			// this call having succeeded.
			HashMap <?,?> data = mpd_spc_load(path);

			int cols = mpd_int(data, "cols");
			int rows = mpd_int(data, "rows");
			int bpp = mpd_int(data, "bpp");
			// A non-zero dc12s with more than one counter makes counters after the first be
			// treated as signed data.
			int dc12s = mpd_int(data, "dc12s");
			int cnt = mpd_int(data, "cnt");
			int frame_num = mpd_int(data, "frame_num");
			// One stack per counter; cnt is 1, 2 or 3 because mpd_spc_load rejects anything else.
			ImageStack[] stacks = new ImageStack[cnt];

			int map_case = 0;
			final int CASE_UINT8 = 1;
			final int CASE_INT8 = 2;
			final int CASE_UINT16 = 3;
			final int CASE_INT16 = 4;
			final int CASE_DOUBLE = 5;

			// Example: bpp=16, cnt=2, dc12s=1 gives CASE_INT16; bpp=16, cnt=1 stays CASE_UINT16
			// whatever dc12s holds.
			map_case = 0;
			if (bpp == 8) {
				map_case = CASE_UINT8;
				if (cnt > 1 && dc12s != 0)
					map_case = CASE_INT8;
			}
			if (bpp == 16) {
				map_case = CASE_UINT16;
				if (cnt > 1 && dc12s != 0)
					map_case = CASE_INT16;
			}
			if (bpp == 64) map_case = CASE_DOUBLE;

			String[] choices = null;
			String choices_dfl = null;
			String RADIO_FL = "convert to 32-bit float";
			String RADIO_FLA = "convert all data to 32-bit float";
			String RADIO_UFLA = "import the unsigned data as is and convert the signed data to 32-bit float";
			String RADIO_CAL = "import all data as is and use an ImageJ calibration function for the signed data";
			String RADIO_ISWARN = "import all data as is (ImageJ will interpret the signed data as unsigned)";
			String RADIO_IS = "import as is";
			String msg = null;

			switch (map_case) {
				case CASE_UINT8:
					choices = new String[] {RADIO_FL, RADIO_IS};
					choices_dfl = RADIO_IS;
					msg = "the file contains 8-bit unsigned data,\nhow should this data be imported?";
					break;

				case CASE_INT8:
					choices = new String[] {RADIO_FLA, RADIO_UFLA, RADIO_ISWARN};
					choices_dfl = RADIO_FLA;
					msg = "the file contains 8-bit unsigned and 8-bit signed data,\nhow should this data be imported?";
					break;

				case CASE_UINT16:
					choices = new String[] {RADIO_FL, RADIO_IS};
					choices_dfl = RADIO_IS;
					msg = "the file contains 16-bit unsigned data,\nhow should this data be imported?";
					break;

				case CASE_INT16:
					choices = new String[] {RADIO_FLA, RADIO_UFLA, RADIO_ISWARN, RADIO_CAL};
					choices_dfl = RADIO_FLA;
					msg = "the file contains 16-bit unsigned and 16-bit signed data,\nhow should this data be imported?";
					break;

				case CASE_DOUBLE:
					msg = "the file contains 64-bit double data and it will be converted into 32-bit float";
					choices = new String[] {RADIO_FLA};
					choices_dfl = RADIO_FLA;
					break;

				default:
					throw new Exception("internal error");
			}

			GenericDialog dia_map = new GenericDialog("SPC3_Reader: import options");
			// Lays the choices out in one column with one row per choice; getNextRadioButton below
			// returns the chosen label text, which the branches compare against.
			dia_map.addRadioButtonGroup(msg, choices, choices.length, 1, choices_dfl);
			dia_map.showDialog();
			if (dia_map.wasCanceled()) return;
			String choice = dia_map.getNextRadioButton();
			// Set only in the RADIO_CAL path so the second loop knows to attach a calibration to
			// counters after the first.
			boolean add_cal_fun = false;

			// Each counter becomes its own stack, and each frame of that counter becomes one
			// slice; counter 0 is always unsigned, and later counters are signed only in the
			// INT8/INT16 cases.
			for (int i=0; i<cnt; i++) {
				stacks[i] = new ImageStack(cols, rows);
				String slabel = "";
				for (int f=0; f<frame_num; f++) {

					ImageProcessor o;
					if (map_case == CASE_DOUBLE) {
						slabel = "signed";
						// 64-bit data always goes through FloatProcessor, so doubles are narrowed
						// to float here.
						o = new FloatProcessor(cols, rows, mpd_double_images.get(i).get(f));
					}
					else if (map_case == CASE_UINT8 && choice.equals(RADIO_FL)) {
						slabel = "unsigned";
						o = new FloatProcessor(cols, rows, mpd_ba2fa(mpd_byte_images.get(i).get(f), false));
					}
					else if (map_case == CASE_UINT8 && choice.equals(RADIO_IS)) {
						slabel = "unsigned";
						o = new ByteProcessor(cols, rows, mpd_byte_images.get(i).get(f));
					}
					else if (map_case == CASE_INT8 && choice.equals(RADIO_FLA)) {
						// The first counter keeps its unsigned reading (byte 255 becomes 255.0)
						// while later counters are read signed (the same byte becomes -1.0).
						if (i==0) {
							slabel = "unsigned";
							o = new FloatProcessor(cols, rows, mpd_ba2fa(mpd_byte_images.get(i).get(f), false));
						} else {
							slabel = "signed";
							o = new FloatProcessor(cols, rows, mpd_ba2fa(mpd_byte_images.get(i).get(f), true));
						}
					}
					else if (map_case == CASE_INT8 && choice.equals(RADIO_UFLA)) {
						if (i==0) {
							slabel = "unsigned";
							o = new ByteProcessor(cols, rows, mpd_byte_images.get(i).get(f));
						} else {
							slabel = "signed";
							o = new FloatProcessor(cols, rows, mpd_ba2fa(mpd_byte_images.get(i).get(f), true));
						}
					}
					else if (map_case == CASE_INT8 && choice.equals(RADIO_ISWARN)) {
						if (i==0) slabel = "unsigned"; else slabel = "signed";
						o = new ByteProcessor(cols, rows, mpd_byte_images.get(i).get(f));
					}
					else if (map_case == CASE_UINT16 && choice.equals(RADIO_FL)) {
						slabel = "unsigned";
						o = new FloatProcessor(cols, rows, mpd_sa2fa(mpd_short_images.get(i).get(f), false));
					}
					else if (map_case == CASE_UINT16 && choice.equals(RADIO_IS)) {
						slabel = "unsigned";
						o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), null);
					}
					else if (map_case == CASE_INT16 && choice.equals(RADIO_FLA)) {
						if (i==0) {
							slabel = "unsigned";
							o = new FloatProcessor(cols, rows, mpd_sa2fa(mpd_short_images.get(i).get(f), false));
						} else {
							slabel = "signed";
							o = new FloatProcessor(cols, rows, mpd_sa2fa(mpd_short_images.get(i).get(f), true));
						}
					}
					else if (map_case == CASE_INT16 && choice.equals(RADIO_UFLA)) {
						if (i==0) {
							slabel = "unsigned";
							o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), null);
						} else {
							slabel = "signed";
							o = new FloatProcessor(cols, rows, mpd_sa2fa(mpd_short_images.get(i).get(f), true));
						}
					}
					else if (map_case == CASE_INT16 && choice.equals(RADIO_ISWARN)) {
						if (i==0) slabel = "unsigned"; else slabel = "signed";
						o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), null);
					}
					else if (map_case == CASE_INT16 && choice.equals(RADIO_CAL)) {
						if (i==0) {
							slabel = "unsigned";
							o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), null);
						} else {
							// Shifts the stored signed shorts in place so ImageJ's unsigned view
							// plus the offset calibration gives back the signed value; for example
							// -5 (stored 0xFFFB) minus 32768 wraps to 32763, which the calibration
							// -32768 + 1*x maps back to -5.
							for (int j=0; j<mpd_short_images.get(i).get(f).length; j++)
								mpd_short_images.get(i).get(f)[j] = (short)(mpd_short_images.get(i).get(f)[j] - 32768);
							add_cal_fun = true;
							slabel = "signed";
							o = new ShortProcessor(cols, rows, mpd_short_images.get(i).get(f), null);
						}
					}
					else {
						throw new Exception("internal error");
					}

					// Label example: second of three counters gives "counter #2/3, signed".
					stacks[i].addSlice("counter #"+(i+1)+"/"+cnt+", "+slabel, o);
				}
			}

			IJ.showStatus("SPC3 file successfully opened (images: "+cnt+")");

			for (int i=0; i<cnt; i++) {
				// Window title is the full file path for every counter.
				ImagePlus tmp = new ImagePlus(path, stacks[i]);

				if (add_cal_fun == true && i > 0) {
					double[] coeff = new double[2];
					// Straight-line calibration value = coeff[0] + coeff[1]*raw, undoing the
					// -32768 shift applied during slice building.
					coeff[0] = -32768;
					coeff[1] = 1;
					Calibration cal = tmp.getCalibration();
					cal.setFunction(Calibration.STRAIGHT_LINE, coeff, "gray value");
				}
				StringBuffer buf = new StringBuffer();
				if (i == 0) {
					buf.append(
						"SPC3 serial number: "+mpd_string(data, "devid")+"\n"+
						"Firmware version: "+(float)(mpd_int(data, "version")/100.0)+mpd_string(data, "custom_ver")+"\n"+
						"Unique camera ID: "+mpd_string(data, "sernumb")+" \n"+
						"Acquisition date: "+mpd_string(data, "date")+"\n"+
						"Counter #: "+(i+1)+"/"+cnt+"\n"+
						"Hardware integration time: "+mpd_scale(10*mpd_int(data, "hit"))+"\n"+
						"Summed frames: "+mpd_int(data, "sufr")+"\n"+
						"Deadtime correction enabled: "+mpd_int(data, "dce")+"\n"+
						"Number of frames: "+mpd_lng(data, "nframes")+"\n"+
						"Number of pixels: "+mpd_int(data, "pixels")+"\n");
					} else {
						buf.append(
						"SPC3 serial number: "+mpd_string(data, "devid")+"\n"+
						"Firmware version: "+(float)(mpd_int(data, "version")/100.0)+mpd_string(data, "custom_ver")+"\n"+
						"Unique camera ID: "+mpd_string(data, "sernumb")+" \n"+
						"Acquisition date: "+mpd_string(data, "date")+"\n"+
						"Counter #: "+(i+1)+"/"+cnt+"\n"+
						"Hardware integration time: "+mpd_scale(10*mpd_int(data, "hit"))+"\n"+
						"Summed frames: "+mpd_int(data, "sufr")+"\n"+
						"Deadtime correction enabled: "+mpd_int(data, "dce")+"\n"+
						"Number of frames: "+mpd_lng(data, "nframes")+"\n"+
						"Number of pixels: "+mpd_int(data, "pixels")+"\n");
					}
				// Optional lines appear only when the corresponding header field is non-zero.
				if (mpd_int(data, "frames_multi_sync") != 0) {
					buf.append(
						"Frames per sync-in pulse: "+mpd_int(data, "frames_multi_sync")+"\n");
				}
				if (mpd_int(data, "averaged") != 0) {
					buf.append(
						"Image is averaged: "+mpd_int(data, "averaged")+"\n"+
						"Averaged counter: "+mpd_int(data, "averaged_counter")+"\n"+
						"Number of averaged frames: "+mpd_int(data, "nimages_avr")+"\n");
				}
				// Each counter shows only its own gate settings: counter 0 uses igdc/cg1*, counter
				// 1 ig2dc/cg2*, counter 2 ig3dc/cg3*.
				if (i == 0) {
					buf.append(
						"Internal gate duty-cycle: "+mpd_int(data, "igdc")+"%\n");
					if (mpd_int(data, "cg1en") != 0) {
					buf.append(
						"Coarse gate 1 start position: "+mpd_scale(10*mpd_int(data, "cg1start"))+"\n"+
						"Coarse gate 1 stop position: "+mpd_scale(10*mpd_int(data, "cg1stop"))+"\n");
					}
				}
				if (i == 1) {
					buf.append(
						"Internal gate duty-cycle: "+mpd_int(data, "ig2dc")+"%\n");
					if (mpd_int(data, "cg2en") != 0) {
					buf.append(
						"Coarse gate 2 start position: "+mpd_scale(10*mpd_int(data, "cg2start"))+"\n"+
						"Coarse gate 2 stop position: "+mpd_scale(10*mpd_int(data, "cg2stop"))+"\n");
					}
				}
				if (i == 2) {
					buf.append(
						"Internal gate duty-cycle: "+mpd_int(data, "ig3dc")+"%\n");
					if (mpd_int(data, "cg3en") != 0) {
					buf.append(
						"Coarse gate 3 start position: "+mpd_scale(10*mpd_int(data, "cg3start"))+"\n"+
						"Coarse gate 3 stop position: "+mpd_scale(10*mpd_int(data, "cg3stop"))+"\n");
					}
				}
				buf.append(
					"Holdoff time: "+mpd_int(data, "hot")+" ns\n"+
					"Background subtraction enabled: "+mpd_int(data, "bse")+"\n");
				if (mpd_int(data, "pdem") != 0) {
					buf.append(
						"PDE measurement: "+mpd_int(data, "pdem")+"\n"+
						"PDE start wavelength: "+mpd_int(data, "pdestartwl")+" nm\n"+
						"PDE stop wavelength: "+mpd_int(data, "pdestopwl")+" nm\n"+
						"PDE step: "+mpd_int(data, "pdestep")+" nm\n");
				}
				// Stored under "Info" so ImageJ's image info command displays this text.
				tmp.setProperty("Info", buf.toString());
				tmp.show();
			}
		}

		catch (Exception e) {
			// Any failure in loading or building, including header checks from mpd_spc_load, ends
			// here and is shown to the user instead of propagating.
			IJ.showStatus("Error: "+e.getMessage());
			IJ.showMessage("SPC3_Reader error", e.getMessage());
		}
	}


//	getters
	private static int mpd_int(HashMap<?,?> map, String key) {
		// Goes through toString so both Integer and Long map values parse; a Long such as
		// frame_num must fit in int or parseInt throws, and a missing key throws
		// NullPointerException.
		return Integer.parseInt(map.get(key).toString());
	}

	private static long mpd_lng(HashMap<?,?> map, String key) {
		return Long.parseLong(map.get(key).toString());
	}

	private static String mpd_string(HashMap<?,?> map, String key) {
		return map.get(key).toString();
	}

	private static int mpd_short(HashMap<?,?> map, String key) {
		// Same parse path as mpd_int but limited to the short range; larger values throw
		// NumberFormatException.
		return Short.parseShort(map.get(key).toString());
	}

	/**
	 * Steps val from ns up by factors of 1000 at most three times, each step only while it is
	 * still above 1000; exactly 1000 stays "1000.0 ns", and 2,500,000 becomes about 2.5 ms.
	 */
	private static String mpd_scale(double val) {
		String[] units = {"ns", "us", "ms", "s"};
		int u = 0;  // starting index
		for (int i=0; i<units.length-1; i++) {
			if (val > 1000) {
				val *= 0.001;
				u += 1;
			}
		}
		return val + " " + units[u];
	}

	private static float[] mpd_ba2fa(byte[] ba, boolean is_signed) {
		float[] fa = new float[ba.length];
		for (int i=0; i<ba.length; i++) {
			// Signed keeps Java's byte sign (0xFF becomes -1.0); unsigned masks to 0..255 (0xFF
			// becomes 255.0).
			if (is_signed == true) fa[i] = ba[i];
			else {
				fa[i] = ba[i] & 0xFF;
			}
		}
		return fa;
	}

	private static float[] mpd_sa2fa(short[] sa, boolean is_signed) {
		float[] fa = new float[sa.length];
		for (int i=0; i<sa.length; i++) {
			if (is_signed == true) fa[i] = sa[i];
			else {
				// Masking with 0xFFFF reads the short as 0..65535, so 0xFFFF gives 65535.0 instead
				// of -1.0.
				fa[i] = sa[i] & 0xFFFF;
			}
		}
		return fa;
	}

	/**
	 * Returns header fields keyed by name plus "frame_num", and replaces the static frame lists
	 * with the file's frames; multi-byte fields are little-endian, as in b0 + 256*b1.
	 */
	private static HashMap<String,Object> mpd_spc_load(String fname) throws Exception {

	String ERR_HEOF = "Premature end of file reached while reading header at offset ";
	String ERR_FORMAT = "File format not recognized";
	String ERR_ISIZE = "Invalid image size";
	String ERR_DEPTH = "Invalid image depth";
	String ERR_COUNT = "Invalid image counter";
	String ERR_FLEN = "File size is not consistent with info from file header";
	String ERR_FEOF = "Premature end of file reached while reading frame number ";

	HashMap<String,Object> ret = new HashMap<String,Object> ();
	// Closed in the finally block even when a header check throws.
	BufferedInputStream buf = new BufferedInputStream (new FileInputStream(fname));
	try {

	long file_len = new File(fname).length();
	// Fixed header size; the field reads and skips below add up to exactly 1032 bytes before frame
	// data starts.
	long head_len = 1032;
	// Running offset used only to tell the user where the header ended early.
	long head_pos = 0;

	byte[] magic = new byte[8];
	byte[] magic_spc3 = {0x4d, 0x50, 0x44, (byte)0xff, 0x03, 0x00, 0x00, 0x01};
	byte[] sernumb = new byte[10];
	byte[] devid = new byte[32];
	byte[] date = new byte[20];

	if (buf.read(magic) != magic.length) { buf.close(); throw new Exception(ERR_HEOF+head_pos); };
	// The first 8 bytes must equal this fixed signature exactly, or the file is rejected before
	// any other field is read.
	if (!Arrays.equals(magic, magic_spc3))  {buf.close(); throw new Exception(ERR_FORMAT); }; head_pos += 8;

	// Fixed-width text fields are kept with any padding bytes, decoded with the platform default
	// charset.
	buf.read(sernumb); String sernumb_s = new String(sernumb, 0, 10); ret.put("sernumb", sernumb_s); head_pos += 10;
	buf.read(devid); String devid_s = new String(devid, 0, 32); ret.put("devid", devid_s); head_pos += 32;

	int b0 = buf.read();
	int b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("version", b0 + 256*b1); }
	else { buf.close(); throw new Exception(ERR_HEOF+head_pos); };

	b0 = buf.read();
	if (b0 != -1) {
		head_pos += 1;
		if (b0 == 0) ret.put("custom_ver", " ");
		else {
			// Maps the suffix byte to a letter, with a shift that depends on the firmware version:
			// byte 1 gives 'A' below version 230, while from 230 on byte 3 gives 'A'.
			if(mpd_int(ret, "version") < 230) ret.put("custom_ver", (char)(b0+64));
			else ret.put("custom_ver", (char)(b0+64-2));
		}
	}
	else { buf.close(); throw new Exception(ERR_HEOF+head_pos); };

	buf.read(date); String date_s = new String(date, 0, 20); ret.put("date", date_s); head_pos += 20;

	// Skips 35 header bytes the reader does not interpret.
	if (buf.read(new byte[35]) == 35) { head_pos += 35; } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); };

	int rows = buf.read();
	int cols = buf.read();
	int bpp = buf.read();
	int cnt = buf.read();
	if (rows == -1 || cols == -1 || bpp == -1 || cnt == -1) { buf.close(); throw new Exception(ERR_HEOF+head_pos); }
	if (rows == 0 || cols == 0) { buf.close(); throw new Exception(ERR_ISIZE+" (read "+rows+"x"+cols+", expected: non-zero)"); }
	if (bpp != 8 && bpp != 16 && bpp != 64) { buf.close(); throw new Exception(ERR_DEPTH+" (read "+bpp+", expected: 8, 16 or 64)"); }
	// head_pos only advances once all four one-byte fields pass their range checks.
	if (cnt != 1 && cnt != 2 && cnt != 3) { buf.close(); throw new Exception(ERR_COUNT+" (read "+cnt+", expected: 1, 2 or 3)"); } else head_pos += 4;
	ret.put("rows", rows);
	ret.put("cols", cols);
	ret.put("bpp", bpp);
	ret.put("cnt", cnt);

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("hit", b0+ 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("sufr", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("dce", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("igdc", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("hot", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("bse", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("dc12s", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	int b2 = buf.read();
	int b3 = buf.read();
	// 32-bit little-endian count built with long multipliers so values up to 4294967295 do not
	// overflow int.
	if (b0 != -1 && b1 != -1 && b2 != -1 && b3 != -1) { head_pos += 4; ret.put("nframes", b0 + b1*256L + b2*256L*256L + b3*256L*256L*256L); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("averaged", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("averaged_counter", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("nimages_avr", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("ig2dc", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("ig3dc", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("frames_multi_sync", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("pixels", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	int pixels = b0 + 256*b1;
	// A zero pixel count in the header means a full frame of rows*cols pixels.
	if (pixels == 0) pixels = rows*cols;

	if (buf.read(new byte[104]) == 104) { head_pos += 104; } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); };

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("cg1en", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("cg1start", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("cg1stop", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("cg2en", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("cg2start", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("cg2stop", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("cg3en", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("cg3start", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("cg3stop", b0 + 256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	if (buf.read(new byte[53]) == 53) { head_pos += 53; } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); };

	b0 = buf.read();
	if (b0 != -1) { head_pos += 1; ret.put("pdem", b0); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("pdestartwl", b0+256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("pdestopwl", b0+256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	b0 = buf.read();
	b1 = buf.read();
	if (b0 != -1 && b1 != -1) { head_pos += 2; ret.put("pdestep", b0+256*b1); } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); }

	if (buf.read(new byte[717]) == 717) { head_pos += 717; } else { buf.close(); throw new Exception(ERR_HEOF+head_pos); };

	// frame_len is the byte size of the stored array and pixels_len is how many bytes the file
	// holds per counter per frame; for example 32x64 at bpp=16 with pixels=0 gives 4096 for both.
	int frame_len = rows*cols;
	int pixels_len = pixels;
	if (bpp == 16) {frame_len *= 2; pixels_len *= 2;};
	if (bpp == 64) {frame_len *= 8; pixels_len *= 8;};

	// Data after the header must be a whole number of frame groups (cnt blocks of pixels_len); for
	// example cnt=2, pixels_len=4096 and 3*8192 data bytes give frame_num=3, while one extra byte
	// fails.
	if ((file_len-head_len)%(pixels_len*cnt) != 0) { buf.close(); throw new Exception(ERR_FLEN); }

	long frame_num = (file_len-head_len)/(pixels_len*cnt);

	mpd_byte_images = new ArrayList<ArrayList<byte[]>>();
	mpd_short_images = new ArrayList<ArrayList<short[]>>();
	mpd_double_images = new ArrayList<ArrayList<double[]>>();

	// One inner list per counter is created in all three lists, so get(c) works whichever depth is
	// filled.
	for (int c=0; c<cnt; c++) {
		mpd_byte_images.add(c, new ArrayList<byte[]>());
		mpd_short_images.add(c, new ArrayList<short[]>());
		mpd_double_images.add(c, new ArrayList<double[]>());
	}

	// Frames are interleaved in the file: for each frame index, all counters' blocks follow one
	// another.
	for (int i=0; i<frame_num; i++) {
		for (int c=0; c<cnt; c++) {
			byte[] frame = new byte[frame_len];

			// Reads only pixels_len bytes; if that is less than frame_len, the remaining bytes
			// stay zero from array creation.
			if(buf.read(frame, 0, pixels_len) != pixels_len) { buf.close(); throw new Exception(ERR_FEOF+i); }

			if (bpp == 16) {
				short[] sframe = new short[frame_len/2];  // the buffer length is divided by two (byte->short)
				for (int j=0; j<frame_len/2; j++) {
					sframe[j] = mpd_b2short(frame[j*2], frame[j*2+1]);
				}
				mpd_short_images.get(c).add(i, sframe);

			} else if (bpp == 64) {
				double[] dframe = new double[frame_len/8];  // the buffer length is divided by eight (byte->double)
				ByteBuffer buffer = ByteBuffer.wrap(frame);
				// ByteBuffer defaults to big-endian, so this order is needed to read the file's
				// little-endian doubles.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				for (int j=0; j<frame_len/8; j++) {
					dframe[j] = buffer.getDouble();
				}
				mpd_double_images.get(c).add(i, dframe);

			} else {
				// 8-bit frames are stored as the raw byte array, with no conversion.
				mpd_byte_images.get(c).add(i, frame);
			}
		}
	}
	buf.close();
	// Stored as a long; run reads it back with mpd_int.
	ret.put("frame_num", frame_num);
	return ret;
	} finally { buf.close(); }
	}

	private static short mpd_b2short(byte b0, byte b1) {
		// Little-endian pair: b0 is the low byte, so bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF
		// give -1 as a Java short.
		int r = ((b1 & 0xFF) << 8) | (b0 & 0xFF);
		return (short) (r & 0xFFFF);
	}
}
