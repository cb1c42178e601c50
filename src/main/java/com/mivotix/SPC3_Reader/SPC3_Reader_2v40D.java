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

/**
  * ImageJ plugin for importing SPC3 image files
  *
  * SPC3 Matrix Image File (*.SPC3) header layout as read by this plugin
  * (multi-byte values are little-endian, LSB first; header is 1032 bytes)
  *
  * 1 | 8 Byte File Signature = "MPD", 0xff, 0x03, 0x00, 0x00, 0x01
  *
  * 2 | 10 Byte Camera Serial Number (string type)
  *
  * 3 | 32 Byte Device ID String 
  *
  * 4 | 2 Byte Version Number (integer, LSB first)
  *
  * 5 | 1 Byte Custom Version (0 = none, otherwise shown as the character value + 64)
  *
  * 6 | 20 Byte Date/Time (string)
  *
  * 7 | 35 Byte Parameters Set (skipped)
  *
  * 8 | 4 Byte rows, cols, pixel depth (8, 16 or 64 bit), image counters (1, 2 or 3)
  *
  * 9 | 2 Byte Hardware Integration Time
  *
  * 10 | 2 Byte Summed Frames
  *
  * 11 | 1 Byte Deadtime Correction (switched On or Off)
  *
  * 12 | 1 Byte Internal Gate DutyCycle
  *
  * 13 | 2 Byte Holdoff Time (ns)
  *
  * 14 | 1 Byte Background Subtraction
  *
  * 15 | 1 Byte DC 12 Pixel_Shift; when set and more than one counter is present,
  *      the data of the counters after the first one is signed
  *
  * 16 | 4 Bytes Number of Frames (internal counter)
  *
  * 17 | 1 Byte Value of Enabling Averaging 
  *
  * 18 | 1 Byte Averaged Fifo Counter Value
  *
  * 19 | 2 Byte Number of Images Averaged
  *
  * 20 | 1 Byte Internal Gate_ch2 DutyCycle
  *
  * 21 | 1 Byte Internal Gate_ch3 DutyCycle
  *
  * 22 | 2 Byte Frames Per Sync Pulse
  *
  * 23 | 2 Byte Image pixels per frame (0 means rows x cols)
  *
  * 24 | 104 Byte DDL interface receiver status values (skipped)
  *
  * 25 | 5 Byte Coarse Gate Range on Channel 1 (enabled; start; stop); 10 ns per coarse gate count
  *
  * 26 | 5 Byte Coarse Gate Range on Channel 2 (enabled; start; stop); 10 ns per coarse gate count
  *
  * 27 | 5 Byte Coarse Gate Range on Channel 3 (enabled; start; stop); 10 ns per coarse gate count
  *
  * 28 | 53 Byte Reserved (skipped)
  *
  * 29 | 7 Byte Photon Detection Efficiency (enabled; start wavelength; stop wavelength; step)
  *
  * 30 | 717 Byte Reserved
  *
  * 31 | Matrix Image Data, frames x cnt x pixels x bpp/8
  */

public class SPC3_Reader_2v40D implements PlugIn 
{

  // store data from the SPC3 file
  private static 	ArrayList< ArrayList< byte[ ] > > 	mpd_byte_images;
  private static 	ArrayList< ArrayList< short[ ] > > 	mpd_short_images;
  private static 	ArrayList< ArrayList< double[ ] > > mpd_double_images;

  //--------------------------------------------------------------------------

  public void run( String arg ) {

    try {

      // open file
      OpenDialog dia_path = new OpenDialog( "Open SPC3 file ...", null );
      String path = dia_path.getPath();
      // getPath() returns null when the user cancels the file dialog.
      if( path == null ) return;
      IJ.showStatus( "Loading '" + path + "' ..." );

      // load header and image data
      HashMap< ?, ? > data = mpd_spc_load( path );

      // parse returned values
      int cols    	= mpd_int    ( data, "cols" ); 
      int rows    	= mpd_int    ( data, "rows" ); 
      int bpp     	= mpd_int    ( data, "bpp" ); 
      int dc12s   	= mpd_int    ( data, "dc12s" );
      
      int cnt     	= mpd_int    ( data, "cnt" ); 
      
      // frame_num is stored as a long and parsed back as int here, so a count above
      // Integer.MAX_VALUE throws NumberFormatException.
      int frame_num = mpd_int        ( data, "frame_num" ); 

      // prepare "ImagePlus" array
      ImageStack[ ] stacks = new ImageStack[ cnt ]; 
      
      // show file format options
      
      int map_case    = 0;
      final int CASE_UINT8 			= 0x01;
      final int CASE_INT8 				= 0x02;
      final int CASE_UINT16 			= 0x03;
      final int CASE_INT16 				= 0x04;
      final int CASE_DOUBLE 			= 0x05;
      
      map_case = 0;	//< corresponds to no data
      
      if( bpp == 8 )
    	  {
    	  map_case    = CASE_UINT8;	// in this case, sign is not relevant
    	  // When Pixel_Shift is set and more than one counter is present, counters 2 and 3 hold
    	  // signed data. A single counter is always treated as unsigned.
    	  if(( cnt > 1 ) && ( dc12s != 0 ))
    		  map_case    = CASE_INT8;	// in this case, there are unsigned 8bit data and signed 8bit data
    	  }
      
      if( bpp == 16 )
	  {
    	  map_case    = CASE_UINT16;	// in this case, sign is not relevant
	  if(( cnt > 1 ) && ( dc12s != 0 ))
		  map_case    = CASE_INT16;	// in this case, there are unsigned 16bit data and signed 16bit data
	  }
      // 64-bit data is always converted to float, so its dialog offers only one choice.
      if( bpp == 64 )
      {
    	  map_case    = CASE_DOUBLE;	// in this case, sign is not relevant
      }

      String[] choices = null;
      String choices_dfl = null;
      final String RADIO_FL =  "convert to 32-bit float";
      final String RADIO_FLA =   "convert all data to 32-bit float";
      final String RADIO_UFLA =  "import the unsigned data as is and convert the signed data to 32-bit float";
      final String RADIO_CAL =   "import all data as is and use an ImageJ calibration function for the signed data";
      final String RADIO_ISWARN =   "import all data as is (ImageJ will interpret the signed data as unsigned)";
      final String RADIO_IS =   "import as is";
      String msg = null;

      switch(map_case)
      	{
      	case CASE_UINT8:
      		msg = "the file contains 8-bit unsigned data,\nhow should this data be imported?";
      		choices = new String[] {RADIO_FL, RADIO_IS};
      		choices_dfl = RADIO_IS;
      		break;
      	case CASE_INT8:
      		msg = "the file contains 8-bit unsigned and 8-bit signed data,\nhow should this data be imported?";
      		choices = new String[] {RADIO_FLA, RADIO_UFLA, RADIO_ISWARN};
      		choices_dfl = RADIO_FLA;
      		break;
      	case CASE_UINT16:
      		msg = "the file contains 16-bit unsigned data,\nhow should this data be imported?";
      		choices = new String[] {RADIO_FL, RADIO_IS};
      		choices_dfl = RADIO_IS;
      		break;
      	case CASE_INT16:
      		msg = "the file contains 16-bit unsigned and 16-bit signed data,\nhow should this data be imported?";
      		choices = new String[] {RADIO_FLA, RADIO_UFLA, RADIO_ISWARN, RADIO_CAL};
      		choices_dfl = RADIO_FLA;
      		break;
      	case CASE_DOUBLE:
      		msg = "the file contains 64-bit double data and it will be converted into 32-bit float";
      		choices = new String[] {RADIO_FLA};
      		choices_dfl = RADIO_FLA;
      		break;
      	default:
      		throw new Exception( "internal error" );
      	}
      
      GenericDialog dia_map = new GenericDialog( "SPC3_Reader: import options" );
      // The group is laid out with one button per row, choices.length rows by one column.
      dia_map.addRadioButtonGroup( msg, choices, choices.length, 1, choices_dfl );
      dia_map.showDialog();
      if( dia_map.wasCanceled() )
    	  {
    	  // user canceled the dialog
    	  return;
    	  }
      // The selected label is matched with equals() against the same RADIO_* constants used to
      // build the dialog. A combination of case and choice that matches no branch below throws
      // "internal error".
      String choice = dia_map.getNextRadioButton();

      // construct images according to format and options
      boolean add_cal_fun = false;
      for( int i = 0; i < cnt ; i++ )
	  {
	  // There is one stack per counter, with one slice per frame. All slices take their size from
	  // the header's cols and rows.
	  stacks[ i ] = new ImageStack( cols, rows );
	  String slabel = "";
	  for( int f = 0; f < frame_num ; f++ )
	  {
		  ImageProcessor o;
		  if( map_case == CASE_DOUBLE )
		  {
			  slabel = "signed";
			  o = new FloatProcessor( cols, rows, mpd_double_images.get( i ).get( f ) );
		  }
		  else if( (map_case == CASE_UINT8) && choice.equals( RADIO_FL ))
		  {
			  // get unsigned float
			  slabel = "unsigned";
			  o = new FloatProcessor( cols, rows, mpd_ba2fa( mpd_byte_images.get( i ).get( f ), false ) );
		  }
		  else if( (map_case == CASE_UINT8) && choice.equals( RADIO_IS ))
		  {
			  // get unsigned byte
			  slabel = "unsigned";
			  o = new ByteProcessor( cols, rows, mpd_byte_images.get( i ).get( f ) );
		  }
		  else if( (map_case == CASE_INT8) && choice.equals( RADIO_FLA ))
		  {
			  // get unsigned or signed float
			  if( i == 0 )
			  {
				  slabel = "unsigned";
				  o = new FloatProcessor( cols, rows, mpd_ba2fa( mpd_byte_images.get( i ).get( f ), false ) );
			  }
			  else
			  {
				  slabel = "signed";
				  o = new FloatProcessor( cols, rows, mpd_ba2fa( mpd_byte_images.get( i ).get( f ), true ) );
			  }
		  }
		  else if( (map_case == CASE_INT8) && choice.equals( RADIO_UFLA ))
		  {
			  // get unsigned byte or signed float
			  if( i == 0 )
			  {
				  slabel = "unsigned";
				  o = new ByteProcessor( cols, rows, mpd_byte_images.get( i ).get( f ) );
			  }
			  else
			  {
				  slabel = "signed";
				  o = new FloatProcessor( cols, rows, mpd_ba2fa( mpd_byte_images.get( i ).get( f ), true ) );
			  }
		  }
		  else if( (map_case == CASE_INT8) && choice.equals( RADIO_ISWARN ))
		  {
			  // get unsigned or signed byte
			  if( i == 0 ) 
			  {	
				  slabel = "unsigned";
			  }
			  else
			  {
				  slabel = "signed";
			  }
			  o = new ByteProcessor( cols, rows, mpd_byte_images.get( i ).get( f ) );
		  }
		  else if( (map_case == CASE_UINT16) && choice.equals( RADIO_FL ))
		  {
			  // get unsigned float
			  slabel = "unsigned";
			  o = new FloatProcessor( cols, rows, mpd_sa2fa( mpd_short_images.get( i ).get( f ), false ) );
		  }
		  else if( (map_case == CASE_UINT16) && choice.equals( RADIO_IS ))
		  {
			  // get unsigned 16 bit words ( ShortProcessor )
			  slabel = "unsigned";
			  // A null color model leaves the display to ImageJ's default grayscale.
			  o = new ShortProcessor( cols, rows, mpd_short_images.get( i ).get( f ), null );
		  }
		  else if( (map_case == CASE_INT16) && choice.equals( RADIO_FLA ))
		  {
			  // get unsigned or signed float
			  if( i == 0 )
			  {
				  slabel = "unsigned";
				  o = new FloatProcessor( cols, rows, mpd_sa2fa( mpd_short_images.get( i ).get( f ), false ) );
			  }
			  else
			  {
				  slabel = "signed";
				  o = new FloatProcessor( cols, rows, mpd_sa2fa( mpd_short_images.get( i ).get( f ), true ) );
			  }
		  }
		  else if( (map_case == CASE_INT16) && choice.equals( RADIO_UFLA ))
		  {
			  // get unsigned short or signed float
			  if( i == 0 )
			  {
				  slabel = "unsigned";
				  o = new ShortProcessor( cols, rows, mpd_short_images.get( i ).get( f ), null );
			  }
			  else
			  { 
				  slabel = "signed";
				  o = new FloatProcessor( cols, rows, mpd_sa2fa( mpd_short_images.get( i ).get( f ), true ) );
			  }
		  }
		  else if( (map_case == CASE_INT16) && choice.equals( RADIO_ISWARN ))
		  {
			  // get unsigned or signed short
			  if( i == 0 )
			  {
				  slabel = "unsigned";
			  }
			  else
			  { 
				  slabel = "signed";
			  }
			  o = new ShortProcessor( cols, rows, mpd_short_images.get( i ).get( f ), null );
		  }
		  else if( (map_case == CASE_INT16) && choice.equals( RADIO_CAL ))
		  {
			  // get unsigned or signed short, with scaling
			  if( i == 0 )
			  {
				  slabel = "unsigned";
				  o = new ShortProcessor( cols, rows, mpd_short_images.get( i ).get( f ), null );
			  }
			  else
			  {
				  // The loop below changes the loaded arrays in place. Subtracting 32768 moves
				  // each signed value up by 32768 modulo 65536, so -1 (0xFFFF) becomes
				  // 0x7FFF, which ImageJ reads as 32767. The calibration added later maps 32767
				  // back to -1.
				  for( int j = 0; j < mpd_short_images.get( i ).get( f ).length ; j++ )
				  {
					  mpd_short_images.get( i ).get( f )[ j ] -= 32768;
				  }

				  add_cal_fun = true;
				  slabel = "signed";
				  o = new ShortProcessor( cols, rows, mpd_short_images.get( i ).get( f ), null );
			  }
		  }
		  else
		  { throw new Exception( "internal error" ); }

		  // convert to image
		  
		  stacks[ i ].addSlice( 
				  "counter #" + (i+1) + "/" + cnt + 
				  ", " + slabel, o );
	  }
	  }

      IJ.showStatus( "SPC3 file successfully opened (images: " + cnt + ")" );

      // convert to array of ImagePlus
      for( int i = 0; i < cnt; i++ )
      {
	  ImagePlus tmp = new ImagePlus( path, stacks[ i ] );
	  
	  // This flag is set only in the RADIO_CAL branch for counters after the first, so only those
	  // images get the calibration. Counter #1 stays unsigned and uncalibrated.
	  if( add_cal_fun )
	  	{
		  /* add calibration that undoes the 32768 shift of the signed data */
		  if( i > 0 )
		  	{
			  // The straight-line calibration gives coeff[0] + coeff[1] * raw. So -32768 + 1 *
			  // 32767 = -1, which undoes the shift made when the signed slices were built.
			  double[ ] coeff = new double[ 2 ];
			  coeff[ 0 ] = -32768;
			  coeff[ 1 ] = 1;
			  
			  Calibration cal = tmp.getCalibration();
			  cal.setFunction( Calibration.STRAIGHT_LINE, coeff, "gray value" );
		  	}
	  	}
	  
	  StringBuffer buf = new StringBuffer();

	  if (i == 0)
	  {
	  // The integration time is stored in 10 ns units. hit = 5000 is shown as 50.0 us.
	  buf.append ( "SPC3 serial number: " + mpd_string( data, "devid" ) + "\nFirmware version: " + (float)(mpd_int( data, "version" )/100.0) + mpd_string( data, "custom_ver" ) + "\nUnique camera ID: " + mpd_string( data, "sernumb" ) + " \nAcquisition date: " +
			  mpd_string( data, "date" ) + "\nCounter #: " + (i+1) + "/" + cnt + "\nHardware integration time: " + mpd_scale( mpd_int( data, "hit" )*10 )
	  		  + "\nSummed frames: " + mpd_int( data, "sufr" ) + "\nDeadtime correction enabled: " + mpd_int( data, "dce" ) + "\nNumber of frames: "
	  		  + mpd_lng( data, "nframes" ) + "\nNumber of pixels: " + mpd_int( data, "pixels" ) + "\n");
	  }
	  else
	  {
		  buf.append ( "SPC3 serial number: " + mpd_string( data, "devid" ) + "\nFirmware version: " + (float)(mpd_int( data, "version" )/100.0) + mpd_string( data, "custom_ver" ) + "\nUnique camera ID: " + mpd_string( data, "sernumb" ) + " \nAcquisition date: " +
				  mpd_string( data, "date" ) + "\nCounter #: " + (i+1) + "/" + cnt + "\nHardware integration time: " + mpd_scale( mpd_int( data, "hit" )*10 )
		  		  + "\nSummed frames: " + mpd_int( data, "sufr" ) + "\nDeadtime correction enabled: " + mpd_int( data, "dce" ) + "\nNumber of frames: "
		  		  + mpd_lng( data, "nframes" ) + "\nNumber of pixels: " + mpd_int( data, "pixels" ) + "\n");
	  }
	  
	     if(mpd_int( data, "frames_multi_sync" )!=0)
			 {
		     buf.append ( "Frames per sync-in pulse: " + mpd_int(data,"frames_multi_sync") + "\n");
			 }
	  
	  if(mpd_int( data, "averaged" )!=0)
			 {
		     buf.append ( "Image is averaged: " + mpd_int(data,"averaged") + "\nAveraged counter: " + mpd_int(data,"averaged_counter") + "\nNumber of averaged frames: " + mpd_int(data,"nimages_avr") + "\n");
			 }
	     
	  // Gate settings are per channel. Counter #1 shows channel 1, and counters #2 and #3 show
	  // channels 2 and 3.
	  if (i == 0) 
	  	{
    buf.append ( "Internal gate duty-cycle: " + mpd_int( data, "igdc" )  + "%\n");
    if (mpd_int ( data, "cg1en" )!=0)
    {
    // Coarse gate positions count in 10 ns steps. A start of 12 is shown as 120.0 ns.
    buf.append ("Coarse gate 1 start position: " + mpd_scale( 10 * mpd_int( data, "cg1start" )) + "\nCoarse gate 1 stop position: " + mpd_scale(10 *  mpd_int( data, "cg1stop" )) + "\n");
    }
	  	}
	  
	  if(i == 1)
	  {
		    buf.append ( "Internal gate duty-cycle: " + mpd_int( data, "ig2dc" ) + "%\n");
		    if (mpd_int( data, "cg2en" )!=0)
		    {
	    buf.append ("Coarse gate 2 start position: " + mpd_scale(10 * mpd_int( data, "cg2start" )) + "\nCoarse gate 2 stop position: " + mpd_scale(10 * mpd_int( data, "cg2stop" )) + "\n");
		    }
	  }
	  
	  if(i == 2)
	  {
		    buf.append ( "Internal gate duty-cycle: " + mpd_int( data, "ig3dc" ) + "%\n");
		    if (mpd_int( data, "cg3en" )!=0)
		    {
	    buf.append ( "Coarse gate 3 start position: " + mpd_scale(10 * mpd_int( data, "cg3start" )) + "\nCoarse gate 3 stop position: " + mpd_scale(10 * mpd_int( data, "cg3stop" )) + "\n");
		    }
	  }
	  
	  buf.append (
	  "Holdoff time: " + mpd_int( data, "hot" ) + " ns" + "\nBackground subtraction enabled: " + mpd_int( data, "bse" ) + "\n");
	  
	  	if(mpd_int( data, "pdem" ) != 0)
	  		{
		  	buf.append ( 
		  		"PDE measurement: " + mpd_int( data, "pdem" ) + 
		  		"\nPDE start wavelength: " + mpd_int( data, "pdestartwl" ) + " nm" +
		  		"\nPDE stop wavelength: " + mpd_int( data, "pdestopwl" ) + " nm" + 
		  		"\nPDE step: " + mpd_int( data, "pdestep" ) + " nm\n");
		  	}
	  
	  // The "Info" property holds the text shown by ImageJ's Image > Show Info.
	  tmp.setProperty("Info", buf.toString());
      tmp.show();
      }

      } catch( Exception e ) {
	  // Every failure, from the header checks, a short read or parsing, ends here. Its message is
	  // shown both in the status bar and in a dialog.
	  IJ.showStatus( "Error: " + e.getMessage() );
      IJ.showMessage( "SPC3_Reader error", e.getMessage() );
    }
  }

	/* ---------------------------------------------------------------------- */
	/* auxiliary routines */

	private static int mpd_int ( HashMap< ?, ? > map, String key )
	{
		// Values are stored as boxed numbers or strings and parsed back from their string form. A
		// missing key makes get() return null and toString() throw NullPointerException.
		return Integer.parseInt(( map.get( key )).toString());
	}

  /**
   * nframes is stored as a Long, so it must be read with this method. mpd_int would throw
   * NumberFormatException for values above Integer.MAX_VALUE.
   */
  private static long mpd_lng ( HashMap< ?, ? > map, String key )
  {
    /* NOTE: no portable unsigned int implementation */
    return Long.parseLong( map.get( key ).toString() );
  }

  private static String mpd_string ( HashMap< ?, ? > map, String key )
  {
    return( map.get( key ).toString() );
  }

  private static  int  mpd_short ( HashMap< ?, ? > map, String key )
  {
    return Short.parseShort( map.get( key ).toString() );
  }  

  private static String mpd_scale ( double val )
  {
    String[] units = {
      "ns", "us", "ms", "s"
    };
    int u = 0;
    for( int i = 0; i < ( units.length-1 ); i++ ) {
      // The value is divided by 1000 only while it is strictly above 1000, and at most three
      // times. For example, 50000 ns becomes 50.0 us, while exactly 1000 stays "1000.0 ns".
      if( val > 1000 ) { val *= .001; u++; }
    }
    return val + " " + units[ u ];
  }

  private static float[ ] mpd_ba2fa( byte[ ] ba, boolean is_signed )
  {
    float[ ] fa = new float[ ba.length ];
    for( int i = 0 ; i < ba.length ; i++ ) {
      // Widening the byte directly keeps its sign, so 0xFF gives -1.0. The unsigned path below
      // gives 255.0 instead.
      if( is_signed ) fa[ i ] = ba[ i ];	//< keep the sign of the byte
      else
      {
        fa[ i ] = ba[ i ] & 0xff;
      }
    }
    return fa;
  }

  private static float[] mpd_sa2fa( short[ ] sa, boolean is_signed )
  {
    float[ ] fa = new float[ sa.length ];
    for( int i = 0 ; i < sa.length ; i++ ) {
      if( is_signed )
    	  fa[ i ] = sa[ i ];
      else
      {
    	  // Masking drops the sign extension, so short -1 gives 65535.0.
    	  fa[ i ] = sa[ i ] & 0xffff;
      }
    }
    return fa;
  }

  private static HashMap< String, Object > mpd_spc_load ( String fname )  throws Exception 
  {
    final String ERR_HEOF   = "Premature end of file reached while reading header at offset ";
    final String ERR_FORMAT = "File format not recognized";
    final String ERR_ISIZE  = "Invalid image size";
    final String ERR_DEPTH  = "Invalid image depth";
    final String ERR_COUNT  = "Invalid image counter";
    final String ERR_FLEN   = "File size is not consistent with info from file header";
    final String ERR_FEOF   = "Premature end of file reached while reading frame number ";
    HashMap< String, Object > ret = new HashMap< String, Object >();
    BufferedInputStream buf = new BufferedInputStream( new FileInputStream( fname ) );
    try {
    long file_len = new File( fname ).length();
    // number of bytes to read from header ( see specification )
    long head_len = 1032;
    // current read position in header
    long head_pos = 0;
    // magic "number"
    byte[ ] magic     = new byte[ 8 ];
    byte[ ] magic_spc3   = { 77, 80, 68, ( byte ) 0xff, 3, 0, 0, 1 };
    byte[ ] sernumb   = new byte[ 10 ];
    byte[ ] devid     = new byte[ 32 ];
    byte[ ] date      = new byte[ 20 ];
    // magic number 
    if( buf.read( magic ) != magic.length ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    // The first three signature bytes are the ASCII letters "MPD". Any difference in the 8 bytes
    // rejects the file before anything else is read.
    if( !Arrays.equals( magic, magic_spc3 ) ) { buf.close(); throw new Exception( ERR_FORMAT ); }
    head_pos += magic.length;
    // serial number
    buf.read( sernumb );
    // Decoding uses the platform default charset, and all 10 bytes are kept, including any
    // trailing NUL padding.
    String sernumb_s = new String( sernumb, 0, sernumb.length );
    ret.put( "sernumb", sernumb_s );
    head_pos += sernumb.length;
    //
    // device ID
    buf.read( devid );
    String devid_s = new String( devid, 0, devid.length );
    ret.put( "devid", devid_s );
    head_pos += devid.length;
    //
    // Version Number
    int b0 = buf.read();
    int b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 2;
    // The value is little-endian, LSB first. Bytes 0xE8, 0x03 give 1000, which run() shows as
    // firmware version 10.0.
    ret.put( "version", b0 + 256*b1 );
    //
    // Custom Version 
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 1;  
    if (b0 == 0)
    	{
    	// A single space keeps the version text readable when no custom version is set.
    	ret.put("custom_ver", " ");
    	}
    else
    	{
    	// A non-zero byte is shown as a letter. For example, 1 gives 'A', which is appended
    	// directly after the version number.
    	ret.put("custom_ver", (char)(b0 + 64));
    	}
    //
    // Date/Time
    buf.read(date);
    String date_s = new String (date, 0, date.length);
    ret.put("date", date_s);
    head_pos += 20;
    //
     // Parameters set
    if( buf.read( new byte[ 35 ] ) != 35 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 35;
    //
    // Image resolution / pixel depth
    int rows  = buf.read();
    int cols  = buf.read();
    int bpp   = buf.read();
    int cnt   = buf.read();
    if( rows == -1 || cols == -1 || bpp == -1 || cnt == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    // Rows and cols are single bytes, so each ranges from 1 to 255 after this check.
    if( rows == 0 || cols == 0 ) { buf.close(); throw new Exception( ERR_ISIZE + " (read " + rows + "x" + cols + ", expected: non-zero)" ); }
    // Only 8, 16 and 64 bit are accepted. run() relies on this to choose exactly one map_case.
    if(( bpp != 8 )  && ( bpp != 16 )  && ( bpp != 64 )) { buf.close(); throw new Exception( ERR_DEPTH + " (read " + bpp + ", expected: 8, 16 or 64)" ); }
    if(( cnt != 1 )  && ( cnt != 2 )  && ( cnt != 3 )) { buf.close(); throw new Exception( ERR_COUNT + " (read " + cnt + ", expected: 1, 2 or 3)" ); }
    head_pos += 4;
    ret.put( "rows", rows );
    ret.put( "cols", cols );
    ret.put( "bpp",  bpp );
    ret.put( "cnt",  cnt );
    //
    // Hardware Integration Time
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 2;
    ret.put( "hit", b0 + 256*b1 );
    //
    //Summed frames
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 2;
    ret.put( "sufr", b0 + 256*b1 );
    //
    //Deadtime Correction
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 1;
    ret.put( "dce", b0 );
    //
    //Internal gate DutyCycle
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 1;
    ret.put( "igdc", b0 );
    //
    //Gate for Holdoff Time
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 2;
    ret.put( "hot", b0 + 256*b1 );
    //
    //Background Subtraction  
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 1;
    ret.put( "bse", b0 );
    //
    //DC 12 Pixel shift
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 1;
    ret.put( "dc12s", b0 );
    //
    //Internal frame counter
    b0 = buf.read();
    b1 = buf.read();
    int b2 = buf.read();
    int b3 = buf.read();
    if( b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 4;
    // The factors are long so that a top byte up to 255 cannot overflow int. The full unsigned
    // 32-bit range, up to 4294967295, stays positive.
    ret.put( "nframes", b0 + b1*256L + b2*256L*256L + b3*256L*256L*256L );
    //
    //Averaging enable
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 1;
      ret.put( "averaged", b0 );
    //
    //Averaging fifo counter
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 1;
      ret.put( "averaged_counter", b0 );
    //
    //Number of images avereged
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "nimages_avr", b0 + 256*b1 );
    //
    //Internal gate_ch2 dutycycle
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 1;
      ret.put( "ig2dc", b0 );
    //
    //Internal gate_ch3 dutycycle
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 1;
      ret.put("ig3dc", b0);
    //
    //Frames per sync pulse value
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "frames_multi_sync", b0 + 256*b1 );
    //
    //Acquired pixels number
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "pixels", b0 + 256*b1 );
    int pixels = b0 + 256*b1;
    // A stored pixel count of 0 means a full frame. Only the byte count read per frame is based on
    // this; the image size still uses rows x cols.
    if (pixels == 0) pixels = rows*cols;
    //
    //DDL interface receiver status (information about the board and FPGA firmware version)
    if( buf.read( new byte[ 104 ] ) != 104 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); } //pass the information
    head_pos += 104;
    //
    //Coarse Gate Range on Channel 1
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
    head_pos += 1;
    ret.put( "cg1en", b0 );
    //
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "cg1start", b0 + 256*b1 );
    //
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "cg1stop", b0 + 256*b1 );
    //
    //Coarse Gate Range on Channel 2
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 1;
      ret.put( "cg2en", b0 );
    //
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "cg2start", b0 + 256*b1 );
    //
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "cg2stop", b0 + 256*b1 );
    //
    //Coarse Gate Range on Channel 3
    b0 = buf.read();
    if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 1;
      ret.put( "cg3en", b0 );
    //
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "cg3start", b0 + 256*b1 );
    //
    b0 = buf.read();
    b1 = buf.read();
    if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
      head_pos += 2;
      ret.put( "cg3stop", b0 + 256*b1 );
    //
    //Reserved
    if( buf.read( new byte[ 53 ] ) != 53 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); } //pass the information
    head_pos += 53;
    //
     //Photon detection efficiency
      b0 = buf.read();
      if( b0 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
        head_pos += 1;
        ret.put( "pdem", b0 );
    //
      //Start wavelength value in nm
      b0 = buf.read();
      b1 = buf.read();
      if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
        head_pos += 2;
        ret.put( "pdestartwl", b0 + 256*b1 );
      //
      //Stop wavelength value in nm
      b0 = buf.read();
      b1 = buf.read();
      if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
        head_pos += 2;
        ret.put( "pdestopwl", b0 + 256*b1 );
      //
      //Wavelength step value
      b0 = buf.read();
      b1 = buf.read();
      if( b0 == -1 || b1 == -1 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); }
        head_pos += 2;
        ret.put( "pdestep", b0 + 256*b1 );
    //
    //Reserved
    if( buf.read( new byte[ 717 ] ) != 717 ) { buf.close(); throw new Exception( ERR_HEOF + head_pos ); } //pass the information
    // head_pos now sums to 1032, equal to head_len. The frame count is derived from head_len, so
    // any change to the field sizes above must keep the two equal.
    head_pos += 717;
    //
    // at this point, header is done
    //-------------------------------------------------------------
    // read pixel data
    int frame_len = rows * cols;
    int pixels_len = pixels;
    if( bpp == 16 ){
	frame_len *= 2;
	// For 16 bit, each pixel takes two bytes. For 64 bit, below, each takes eight.
	pixels_len *= 2;
    }
    
       if( bpp == 64 ){
   	frame_len *= 8;
   	pixels_len *= 8;
       }
    
    // The data after the header must be an exact multiple of one frame of all counters. For
    // example, 64x32 pixels at 16 bit with 2 counters and pixels = 0 gives 2048 * 2 * 2 = 8192
    // bytes per frame. A file with 1032 + 81920 bytes then holds 10 frames.
    if( ( file_len - head_len ) % ( pixels_len * cnt ) != 0 )
    {
    	buf.close();
    	throw new Exception( ERR_FLEN );
    }
    // calculate the number of stored frames
    long frame_num = ( file_len - head_len ) / ( pixels_len * cnt );

      
    // The static lists are replaced on every load. run() reads them only after mpd_spc_load
    // returns, indexed first by counter and then by frame.
    mpd_byte_images = new ArrayList< ArrayList< byte[ ] > >();
    mpd_short_images = new ArrayList< ArrayList< short[ ] > >();
    mpd_double_images = new ArrayList< ArrayList< double[ ] > >();
    for( int c = 0; c < cnt ; c++ )
	{
    	mpd_byte_images.add( c , new ArrayList< byte[ ] >() );
  	mpd_short_images.add( c , new ArrayList< short[ ] >() );
	mpd_double_images.add( c , new ArrayList< double[ ] >() );
	} 
    // read image data for each frame
    for( int i = 0; i < frame_num; i++ ) {
	for( int c = 0; c < cnt ; c++ ) {
	// The buffer is sized from rows*cols, but only pixels_len bytes are read into it. When the
	// header's pixel count is smaller than rows*cols, the rest of the frame stays zero.
	byte[ ] frame = new byte[ frame_len ];
	    // A short read at any frame aborts the whole load. The exception names the frame index,
	    // which starts at 0.
	    if( buf.read( frame, 0, pixels_len  ) != pixels_len  ) {
		buf.close(); 
		throw new Exception( ERR_FEOF + i );
	    }
	  if( bpp == 16 ){
	    short[ ] sframe = new short[ frame_len/2 ];
	    for( int j = 0; j < frame_len/2; j++ ) {
		sframe[ j ] = mpd_b2short( frame[ j*2 ], frame[ j*2+1 ] );
	    }
	  
	 // Frames arrive in order, so inserting at index i is the same as appending.
	 mpd_short_images.get( c ).add( i, sframe );
	  }
	  
	  else if( bpp == 64 ){
		  double[ ] dframe = new double[ frame_len/8 ];
		    
		  ByteBuffer buffer = ByteBuffer.wrap( frame );
		  // Doubles are little-endian, like the header fields. Each getDouble() call advances the
		  // buffer by 8 bytes.
		  buffer.order( ByteOrder.LITTLE_ENDIAN );
		  
		    for( int j = 0; j < frame_len/8; j++ ) {
			dframe[ j ] = buffer.getDouble();
		    }
		 mpd_double_images.get( c ).add( i, dframe );
		  }
	  else {
	    mpd_byte_images.get( c ).add( i, frame );
	    }
	}
    }
    buf.close();
    ret.put( "frame_num", frame_num );
    return ret;
    } finally { buf.close(); }
  }

  private static short mpd_b2short( byte b0, byte b1 )
  {
    // The pair is little-endian, LSB first. Bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF gives -1
    // as a short.
    int r = ( ( b1 & 0xff ) << 8 ) | ( b0 & 0xff );
    return ( short )( r & 0xffff );
  }


}
