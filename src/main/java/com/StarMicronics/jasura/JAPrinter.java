package com.StarMicronics.jasura;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class JAPrinter
{
	private boolean isClaimed = false;
	private boolean internalClaim = false;
	private int currentGreyLevel = 1;
	private JAPrintDithering currentDithering = JAPrintDithering.JAPRINT_DITHERING_NONE;
	private int[] ditheringErrorBuffer = null;
	private int[] ditheringErrorBuffer2 = null;
	
	static {
	    // Loads the native library that provides OpenPort, ClosePort, WritePort and GetRawStatus.
	    try {
	        System.loadLibrary("spi-jni");
	    } catch (Exception e) {
	    	
	    }
	}
	
	/**
	 * Indicates ESC/POS print speed.
	**/
	public enum JAPrintSpeed
	{
		/**
		 * High print speed
		**/
		JAPRINT_SPEED_HIGH,
		/**
		 * Medium print speed.
		**/
		JAPRINT_SPEED_MEDIUM,
		/**
		 * Low print speed.
		**/
		JAPRINT_SPEED_LOW
	}
	
	/**
	 * Indicates ESC/POS mark feed.
	**/
	public enum JAPrintMarkFeed
	{
		/**
		 * Feed to next TOF
		 */
		JAPRINT_MARKFEED_NEXT_TOF,
		/**
		 * Feed to next TOF and full cut
		 */
		JAPRINT_MARKFEED_NEXT_TOF_AND_FULLCUT,
		/**
		 * Feed to next TOF and partial cut
		 */
		JAPRINT_MARKFEED_NEXT_TOF_AND_PARTIALCUT
	}

	/**
	 * Specifies the ESC/POS Cash Drawer Port.
	**/
	public enum JAPrintCashDrawer
	{
		JAPRINT_CASHDRAWER_1,
		JAPRINT_CASHDRAWER_2
	};
	
	/**
	 * Indicates ESC/POS dithering.
	**/
	public enum JAPrintDithering
	{
		/**
		 * None dithering.
		**/
		JAPRINT_DITHERING_NONE,
		/**
		 * Error diffusion dithering
		**/
		JAPRINT_DITHERING_ERROR_DIFFUSION
	};
	
	public enum BlackMarkSetting
	{
		// Black marks are treated as invalid.
		BLACK_MARK_INVALID,
		
		// Black marks are treated as valid.
		BLACK_MARK_VALID,
		
		// Black marks are treated as valid, with cut detection.
		BLACK_MARK_VALID_DET_CUT
	}
	
	/**
	 * Claims exclusive control of the device.
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/		
	public void claim() throws JAException
	{
		// Claiming twice is rejected, so callers must release() before claiming again.
		if(this.isClaimed == true)
			throw new JAException("port is already claimed");

		if (OpenPort() < 0)
		{
			throw new JAException("Failed to open port");
		}
		
		isClaimed = true;

	}

	/**
	 * Releases exclusive control of the device
	 * @throws JAException
	 *         Thrown to indicate a failure releasing the device.
	**/		
	public void release() throws JAException
	{
		if(this.isClaimed == false)
			throw new JAException("Printer is not claimed");

		if (ClosePort() < 0)
		{
			throw new JAException("Failed to close port");
		}

		this.isClaimed = false;
	}

	/**
	 * Prints a specified bitmap image with ESC/POS commands.
	 * @param image
	 *        The bitmap image to print
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/	
	public void printBitmapImage(Bitmap image) throws JAException
	{
		// Claims the port only when the caller has not already claimed it, so that
		// internalRelease() below closes only what this call opened.
		internalClaim();
		
		// Grey level picks the bits per pixel, pixels per byte and raster type byte.
		// setGrayLevel() keeps the level in 1..32, so one branch always matches and pixelsPerByte
		// is never zero.
		int numberOfLevels = 0;
		int pixelsPerByte = 0;
		byte commandSpecType = 0;
		// 32 levels use 5 bits with one pixel per byte. 16 and 8 levels use 4 or 3 bits packed two
		// pixels per byte. Anything lower prints 1-bit monochrome, eight pixels per byte.
		if(this.currentGreyLevel >= 32)
		{
			numberOfLevels = 5;
			pixelsPerByte = 1;
			commandSpecType = 6;
		}
		else if (this.currentGreyLevel >= 16)
		{
			numberOfLevels = 4;
			pixelsPerByte = 2;
			commandSpecType = 5;
		}
		else if (this.currentGreyLevel >= 8)
		{
			numberOfLevels = 3;
			pixelsPerByte = 2;
			commandSpecType = 4;
		}
		else if (this.currentGreyLevel >= 1)
		{
			numberOfLevels = 1;
			pixelsPerByte = 8;
			commandSpecType = 1;
		}
		
		//width in bytes; the int truncation will floor the division, so we add one byte of padding if
		//the bitmap width is not a multiple of pixelsPerByte
		int mWidth = image.getWidth()/pixelsPerByte;
		// For example, a width of 100 at 8 pixels per byte gives 12 bytes plus one for the
		// remaining 4 pixels, so 13.
		if(image.getWidth() % pixelsPerByte != 0)
			mWidth++;
		
		// Width rounded up to a whole byte of pixels, e.g. 13 * 8 = 104. The extra columns are
		// printed as white padding.
		int fullWidth = mWidth * pixelsPerByte;
		
		//allocate the rasterized bitmap image
		byte rasterizedData[] = new byte[9+(mWidth*image.getHeight())];

		//setup the printer command prefix for printing graphics
		int dataOffset = 0;
		// The 9-byte header is ESC GS S, the raster type, width in bytes and height in rows (both
		// low byte first), then a trailing zero. That is why the buffer holds 9 bytes more than
		// the pixel data.
		rasterizedData[dataOffset++] = 0x1B;
		rasterizedData[dataOffset++] = 0x1D;
		rasterizedData[dataOffset++] = 0x53;
		rasterizedData[dataOffset++] = commandSpecType;
		// Low/high split of a 16-bit value, e.g. mWidth 300 gives 44 and 1. Larger widths or
		// heights do not fit.
		rasterizedData[dataOffset++] = (byte)(mWidth % 256);
		rasterizedData[dataOffset++] = (byte)(mWidth / 256);
		rasterizedData[dataOffset++] = (byte)(image.getHeight() % 256);
		rasterizedData[dataOffset++] = (byte)(image.getHeight() / 256);
		rasterizedData[dataOffset++] = 0x00;

		// Bits each pixel occupies inside the packed byte: 8 pixels/byte gives 1, 2 pixels/byte
		// gives 4, 1 pixel/byte gives 8.
		int shiftAmount = (8/pixelsPerByte);
		
		// The first error row holds error carried into the current row, the second collects error
		// for the next row. Both span the padded width so neighbours at the edge stay in range.
		if(currentDithering == JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION)
		{
			this.ditheringErrorBuffer = new int[fullWidth];
			Arrays.fill(this.ditheringErrorBuffer, 0);
			
			this.ditheringErrorBuffer2 = new int[fullWidth];
			Arrays.fill(this.ditheringErrorBuffer2, 0);
		}
		
		//convert the data from the bytes of RGB from the input
		//array to down-converted single bytes for the printer
		//each row starts at the array origin and continues to the padding data on the right
		int[] intPixels = new int[fullWidth*image.getHeight()];
		// A stride of fullWidth lets row h start at h*fullWidth. Padding columns stay unfilled
		// here and are replaced by white in the loop below.
		image.getPixels(intPixels, 0, fullWidth, 0, 0, image.getWidth(), image.getHeight());
		for(int h = 0; h < image.getHeight(); h++)
		{
			byte mByte = 0;
			int pixelCounter = 0;
			for(int w = 0; w < fullWidth; w++)
			{
				// Earlier pixels move left, so the first pixel of each group ends in the most
				// significant bits.
				mByte <<= shiftAmount;
				
				int p = 0xFFFFFFFF;
				
				//If the width does not fill a full byte, then pad with white
				try
				{
					// Columns past the real image width are forced to white, i.e. no ink.
					if(w >= image.getWidth())
					{
						p = 0xFFFFFFFF;
					}
					else
					{
						p = intPixels[h*fullWidth+w];
					}
				}
				catch(IllegalArgumentException iae){}
				
				if(this.currentDithering == JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION)
					mByte |= calculateGreyDithering(p, numberOfLevels, w, fullWidth);
				else
					mByte |= calculateGrey(p, numberOfLevels);
				
				pixelCounter++;
				// A byte is emitted once it holds pixelsPerByte pixels. fullWidth is a whole
				// multiple of pixelsPerByte, so each row ends exactly on a byte boundary.
				if(pixelCounter >= pixelsPerByte)
				{
					pixelCounter = 0;
					rasterizedData[dataOffset++] = mByte;
					mByte = 0;
				}
			}
			
			if(currentDithering == JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION)
			{
				// Row rotation: the next-row error becomes the current-row error and a fresh
				// zeroed row starts collecting.
				this.ditheringErrorBuffer = this.ditheringErrorBuffer2;
				this.ditheringErrorBuffer2 = new int[fullWidth];
				Arrays.fill(this.ditheringErrorBuffer2, 0);
			}
		}
		
		// The send loop gives up after 60 seconds without progress. The timer restarts whenever
		// any bytes are accepted, so a long but steady transfer never times out.
		long startTime = System.currentTimeMillis();
		int sizeCommunicated = 0;
		while((System.currentTimeMillis()-startTime) < (1000*60) && sizeCommunicated < rasterizedData.length)
		{
			int partialSizeCommunicated = WritePort(rasterizedData, sizeCommunicated, rasterizedData.length - sizeCommunicated);
			// A negative write result is treated as a transient failure and retried after a longer
			// 200 ms pause.
			if(partialSizeCommunicated < 0)
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
			else if(partialSizeCommunicated > 0)
			{
				sizeCommunicated += partialSizeCommunicated;
				
				//reset timer since we've had progress
				startTime = System.currentTimeMillis();
			}
			else
			{
				try {
					//sleep to let the device catch up
					Thread.sleep(50);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
		}

		// The port is released before the size check, so a failed transfer does not leave an
		// internal claim open.
		internalRelease();
		
		if(sizeCommunicated < rasterizedData.length)
		{
			throw new JAException("Failed to send graphic command");
		}
	}
	
	/**
	 * Performs an ESC/POS paper cut. 
	 * @param feed 
	 * 		  Sets if the printer feeds paper before the cut or just performs the cut command immediately
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/
	public void cut(boolean feed) throws JAException
	{
		// Feeds 104 dots before cutting, which is 13 mm at 8 dots per mm.
		if(feed)
			feedDots(104);
		
		internalClaim();
		
		byte cutCommand[] = new byte[]{0x1B, 0x64, 0x31};
		
		if (!writePortHelper(cutCommand))
		{
			internalRelease();
			throw new JAException("Failed to send a paper cut command");
		}

		internalRelease();
	}

	/**
	 * Feeds paper a specified number of dots.
	 * @param dots
	 *        Number of dots to feed
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/	
	public void feedDots(int dots) throws JAException
	{
		// Paper is fed by printing a blank raster image 1 byte wide, whose height in rows equals
		// the requested dots.
		internalClaim();
		
		// Zero or negative dots sends nothing.
		while (dots > 0)
		{
			// The raster height field is 16 bits, so feeds above 65535 dots are split up. For
			// example, 70000 dots becomes 65535 and then 4465.
			if (dots > 65535)
			{
				byte[] rasterizedData = new byte[9+65535];
				
				rasterizedData[0] = 0x1B;
				rasterizedData[1] = 0x1D;
				rasterizedData[2] = 0x53;
				rasterizedData[3] = 0x01;
				rasterizedData[4] = 0x01;
				rasterizedData[5] = 0x00;
				rasterizedData[6] = (byte)(65535 % 256);
				rasterizedData[7] = (byte)(65535 / 256);
				rasterizedData[8] = 0x00;
				// The raster type follows the current grey level in the same way as
				// printBitmapImage. The all-zero data prints nothing at any depth.
				if(this.currentGreyLevel >= 32)
				{
					rasterizedData[3] = 6;
				}
				else if (this.currentGreyLevel >= 16)
				{
					rasterizedData[3] = 5;
				}
				else if (this.currentGreyLevel >= 8)
				{
					rasterizedData[3] = 4;
				}
				
				for(int pad = 9; pad < rasterizedData.length; pad++)
					rasterizedData[pad] = 0;
				
				// writePortHelper sends the rest of a partial write, so the printer gets every
				// byte of the raster before the next command.
				if (!writePortHelper(rasterizedData))
				{
					internalRelease();
					throw new JAException("Failed to send paper feeding command");
				}
				
				dots -= 65535;
			}
			else
			{
				byte[] rasterizedData = new byte[9+dots];
				
				rasterizedData[0] = 0x1B;
				rasterizedData[1] = 0x1D;
				rasterizedData[2] = 0x53;
				rasterizedData[3] = 0x01;
				rasterizedData[4] = 0x01;
				rasterizedData[5] = 0x00;
				rasterizedData[6] = (byte)(dots % 256);
				rasterizedData[7] = (byte)(dots / 256);
				rasterizedData[8] = 0x00;
				if(this.currentGreyLevel >= 32)
				{
					rasterizedData[3] = 6;
				}
				else if (this.currentGreyLevel >= 16)
				{
					rasterizedData[3] = 5;
				}
				else if (this.currentGreyLevel >= 8)
				{
					rasterizedData[3] = 4;
				}
				
				for(int pad = 9; pad < rasterizedData.length; pad++)
					rasterizedData[pad] = 0;
				
				if (!writePortHelper(rasterizedData))
				{
					internalRelease();
					throw new JAException("Failed to send paper feeding command");
				}
				
				dots = 0;
			}
		}
		
		internalRelease();
	}
	
	/**
	 * Feeds paper a specified number of millimeters.
	 * @param mm
	 *        Number of millimeters to feed
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/	
	public void feedMM(int mm) throws JAException
	{
		//convenience function: 8 dots per millimeter
		feedDots(mm*8);
	}
	
	/**
	 * Gets the printers status.
	 * @return The printers status
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/	
	public JAPrinterStatus status() throws JAException
	{
		internalClaim();
		
		byte[] rawPrinterData = GetRawStatus();
		
		// A zero first status byte is taken as "no status available".
		if(rawPrinterData[0] == 0)
		{
			internalRelease();
			throw new JAException("Failed to get printer status");
		}
		
		// Release happens before parsing, because the rest only reads the returned array.
		int responseLength = 7;
		
		internalRelease();
		
		// The first byte selects how many raw bytes are copied into parsedStatus.raw below.
		if((byte)(rawPrinterData[0]|0x0F) == 0x0F)
			responseLength = 7;
		else if((byte)(rawPrinterData[0]|0x21) == 0x21)
			responseLength = 8;
		else if((byte)(rawPrinterData[0]|0x23) == 0x23)
			responseLength = 9;
		else if((byte)(rawPrinterData[0]|0x25) == 0x25)
			responseLength = 10;
		else if((byte)(rawPrinterData[0]|0x27) == 0x27)
			responseLength = 11;
		else if((byte)(rawPrinterData[0]|0x29) == 0x29)
			responseLength = 12;
		else if((byte)(rawPrinterData[0]|0x2B) == 0x2B)
			responseLength = 13;
		else if((byte)(rawPrinterData[0]|0x2D) == 0x2D)
			responseLength = 14;
		else if((byte)(rawPrinterData[0]|0x2F) == 0x2F)
			responseLength = 15;
		else
			//treat an unrecognized status like an 11 byte response
			responseLength = 11;
		
		JAPrinterStatus parsedStatus = new JAPrinterStatus();
		parsedStatus.coverOpen = (rawPrinterData[2] & 0x20) != 0;
		parsedStatus.offline = (rawPrinterData[2] & 0x08) != 0;
		parsedStatus.compulsionSwitchPressed = (rawPrinterData[2] & 0x04) != 0;

		parsedStatus.overTemp = (rawPrinterData[3] & 0x40) != 0;
		parsedStatus.unrecoverableError = (rawPrinterData[3] & 0x20) != 0;
		parsedStatus.cutterError = (rawPrinterData[3] & 0x08) != 0;
		parsedStatus.mechError = (rawPrinterData[3] & 0x04) != 0;
		parsedStatus.headThermistorError = (rawPrinterData[3] & 0x04) != 0;
		
		parsedStatus.receiveBufferOverflow = (rawPrinterData[4] & 0x40) != 0;
		parsedStatus.pageModeCmdError = (rawPrinterData[4] & 0x20) != 0;
		parsedStatus.blackMarkError = (rawPrinterData[4] & 0x08) != 0;
		parsedStatus.presenterPaperJamError = (rawPrinterData[4] & 0x04) != 0;
		parsedStatus.headUpError = (rawPrinterData[4] & 0x02) != 0;
		
		parsedStatus.receiptBlackMarkDetection = (rawPrinterData[5] & 0x20) != 0;
		parsedStatus.voltageError = parsedStatus.receiptBlackMarkDetection;
		parsedStatus.receiptPaperEmpty = (rawPrinterData[5] & 0x08) != 0;
		parsedStatus.receiptPaperLow = (rawPrinterData[5] & 0x04) != 0;
		
		parsedStatus.etbAvailable = rawPrinterData.length >= 9;
		short etbValue = 0;
		if(rawPrinterData.length >= 8) 
		{
			// Gathers a 5-bit counter from bits 6,5,3,2,1 of byte 7, mapped to bits 4..0. For
			// example, 0x6E gives 0x1F = 31.
			etbValue |= ((rawPrinterData[7] & 0x40)>>2);
			etbValue |= ((rawPrinterData[7] & 0x20)>>2);
			etbValue |= ((rawPrinterData[7] & 0x08)>>1);
			etbValue |= ((rawPrinterData[7] & 0x04)>>1);
			etbValue |= ((rawPrinterData[7] & 0x02)>>1);
		}
		parsedStatus.etbCounter = etbValue;

		if(rawPrinterData.length >= 9)
		{
			parsedStatus.receiptPaperJam = (rawPrinterData[8] & 0x40) > 0;
			parsedStatus.powerButtonPressed = (rawPrinterData[8] & 0x04) > 0;
		}
		
		// Only responseLength bytes are copied. rawLength tells callers how many of raw[] are
		// meaningful.
		for(int i = 0; i < responseLength; i++)
			parsedStatus.raw[i] = rawPrinterData[i];
		parsedStatus.rawLength = responseLength;
		
		return parsedStatus;
	}
	
	/**
	 * Sets or releases the mechanical lock on the cover.
	 * @param lockState If true, the cover is locked.  If false, the cover is unlocked
	 * @throws JAException 
	 *         Thrown to indicate a failure claiming the device.
	**/	
	public void setCoverLock(boolean lockState) throws JAException
	{
		internalClaim();
		
		byte cmd[] = new byte[7];
		
		cmd[0] = 0x1B;
		cmd[1] = 0x1D;
		cmd[2] = 0x19;
		// Two payload bytes follow: 0x30 and the lock flag (0x31 locks, 0x30 unlocks).
		cmd[3] = 0x02; //length of the remainder of the message
		cmd[4] = 0x30;
		if(lockState)
			cmd[5] = 0x31;
		else
			cmd[5] = 0x30;
		cmd[6] = 0x00;
		
		if (!writePortHelper(cmd))
		{
			internalRelease();
			throw new JAException("Failed to send lock command");
		}
		
		internalRelease();
	}
	
	/**
	 * Sets the print speed of the printer
	 * @param printSpeed the print speed
	 * @throws JAException 
	 *         Thrown to indicate a failure claiming the device.
	**/	
	public void setPrintSpeed(JAPrintSpeed printSpeed) throws JAException
	{
		internalClaim();
		
		byte printspeedMessage[] = new byte[4];
		
		printspeedMessage[0] = 0x1B;
		printspeedMessage[1] = 0x1E;
		printspeedMessage[2] = 0x72;
		
		// Speed byte: 0 is high, 1 medium, 2 low.
		switch(printSpeed){
		case JAPRINT_SPEED_HIGH:
			printspeedMessage[3] = 0;
			break;
		case JAPRINT_SPEED_MEDIUM:
			printspeedMessage[3] = 1;
			break;
		case JAPRINT_SPEED_LOW:
			printspeedMessage[3] = 2;
			break;
		}
		
		if (!writePortHelper(printspeedMessage))
		{
			internalRelease();
			throw new JAException("Failed to send print speed setting command");
		}
		
		internalRelease();
	}
	
	/**
	 * Sets the print density
	 * @param density
	 * 		  The print density (positive involves a darker print, negative involves a lighter print)
	 * 		  if a value outside of the range -3-3 is specified, the value will be clipped to the 
	 * 		  appropriate value
	 * @throws JAException 
	 *         Thrown to indicate a failure claiming the device.
	**/	
	public void setDensity(int density) throws JAException
	{
		internalClaim();
		
		byte densityMessage[] = new byte[4];
		
		densityMessage[0] = 0x1B;
		densityMessage[1] = 0x1E;
		densityMessage[2] = 0x64;
		
		// Clamps to -3..3 before mapping, so any int is accepted.
		if(density > 3)
			density = 3;
		else if(density < -3)
			density = -3;
		
		// Darker is lower: 3 maps to 0x30, 0 to 0x33 and -3 to 0x36.
		switch(density){
		case 3:
			densityMessage[3] = 0x30;
			break;
		case 2:
			densityMessage[3] = 0x31;
			break;
		case 1:
			densityMessage[3] = 0x32;
			break;
		case -1:
			densityMessage[3] = 0x34;
			break;
		case -2:
			densityMessage[3] = 0x35;
			break;
		case -3:
			densityMessage[3] = 0x36;
			break;
		default:
			densityMessage[3] = 0x33;
		}
		
		if (!writePortHelper(densityMessage))
		{
			internalRelease();
			throw new JAException("Failed to send ETB clear command");
		}
		
		internalRelease();
	}
	
	/**
	 * Sets the default dithering mode
	 * @param dithering
	 * 		  The dithering mode to select for greyscale images
	**/
	public void setDithering(JAPrintDithering dithering)
	{
		// Takes effect on the next printBitmapImage. Nothing is sent to the printer here.
		this.currentDithering = dithering;
	}
	
	/**
	 * Sets the number of discrete grey levels the printer should print.
	 * @param greyLevel
	 * 		  The desired number of greylevels.
	 * 		  Acccepted values fall in the range of 1-32.  1 is monochrome.  32 is full greyscale.
	 * @throws JAException
	 * 		   Thrown to indicate a failure for an invaid level being selected.
	**/
	public void setGrayLevel(int greyLevel) throws JAException
	{
		// Rejects values outside 1..32. This range is what keeps printBitmapImage's level branches
		// complete.
		if(greyLevel <= 0)
			throw new JAException("Invalid grey level");
		else if(greyLevel > 32)
			throw new JAException("Invalid grey level");
		
		this.currentGreyLevel = greyLevel;
	}
	
	/**
	 * Resets the dithering mode to error diffusion
	 * and the grey level to 1 or completely monochrome
	 * and the print speed to medium
	 * and sets density to 0
	 * @throws JAException 
	**/
	public void resetToDefault() throws JAException
	{
		// Dithering and grey level are local state. Speed and density are sent to the printer, so
		// this needs the port.
		this.currentDithering = JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION;
		this.currentGreyLevel = 1;
		this.setPrintSpeed(JAPrintSpeed.JAPRINT_SPEED_MEDIUM);
		this.setDensity(0);
	}

	/**
	 * This command is used to increment ETB counter.
	 * 
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/
	public void incrementEtb() throws JAException
	{
		internalClaim();
		
		byte[] incrementEtbCommand = new byte[] {0x17};
		
		if (WritePort(incrementEtbCommand, 0, incrementEtbCommand.length) < 0)
		{
			internalRelease();
			throw new JAException("Failed to send ETB clear command");
		}
		
		internalRelease();
	}
	
	/**
	 * This command is used to clear ETB counter. 
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/	
	public void clearEtb() throws JAException
	{
		internalClaim();
		
		byte[] etbMessage = new byte[4];
		
		// The fourth byte stays zero from array initialisation.
		etbMessage[0] = 0x1B;
		etbMessage[1] = 0x1E;
		etbMessage[2] = 0x45;
		
		if (!writePortHelper(etbMessage))
		{
			internalRelease();
			throw new JAException("Failed to send ETB clear command");
		}
		
		internalRelease();
	}
	
	/**
	 * This command is used to control the peripheral device.
	 * @param pulse 
	 * 		  time the [POWER] signal reaches "L" level. 10 <= pulse <= 1270 / UNIT : msec / mode : step 10msec
	 * @param delay
	 * 		  time the [POWER] signal reaches "H" level. 10 <= delay <= 1270 / UNIT : msec / mode : step 10msec
	 * @throws JAException
	 *         Thrown to indicate an unsupported parameter or a failure claiming the device.
	**/
	public void controlPeripheral(int pulse, int delay) throws JAException
	{
		if(pulse < 10 || pulse > 1270 ||
				delay < 10 || delay > 1270){
			throw new JAException("The specified command parameter is unsupported : 10 <= pulse <= 1270, 10 <= delay <= 1270.");
		}
		
		internalClaim();
		
		byte mMessage[] = new byte[4];
		
		mMessage[0] = 0x1B;
		mMessage[1] = 0x07;
		// Both times are sent in 10 ms steps, so 1270 ms becomes 127, which still fits a signed
		// byte. Values that are not multiples of 10 are rounded down.
		mMessage[2] = (byte)(pulse / 10);
		mMessage[3] = (byte)(delay / 10);
		
		if (!writePortHelper(mMessage))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");
		}
		
		internalRelease();
	}
	
	/**
	 * Drives a CashDrawer.
	 * @param port 
	 * 		  JAPRINT_CASHDRAWER_1 : The drawer 1 port will be driven.
	 * 		  JAPRINT_CASHDRAWER_2 : The drawer 2 port will be driven.
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/
	public void openCashDrawer(JAPrintCashDrawer port) throws JAException
	{
		internalClaim();
		
		byte mMessage[] = new byte[1];
		
		// One control byte per drawer port: 0x07 for drawer 1, 0x1A for drawer 2.
		switch(port){
		case JAPRINT_CASHDRAWER_1:
			mMessage[0] = 0x07;
			break;
		case JAPRINT_CASHDRAWER_2:
			mMessage[0] = 0x1A;
			break;
		}
		
		if (!writePortHelper(mMessage))
		{
			internalRelease();
			throw new JAException("Failed to send Open CashDrawer command");
		}
		
		internalRelease();
		
	}
	
	/**
	 * Resets the LED lighting.
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/
	public void ledReset() throws JAException
	{
	
		internalClaim();
		
		byte resetMessage[] = new byte[8];
		
		resetMessage[0] = 0x1B;
		resetMessage[1] = 0x1D;
		resetMessage[2] = 0x19;
		resetMessage[3] = 0x07;
		resetMessage[4] = 0x7F;
		resetMessage[5] = 0x43;
		resetMessage[6] = 0x4C;
		resetMessage[7] = 0x52;
		
		if (!writePortHelper(resetMessage))
		{
			internalRelease();
			throw new JAException("Failed to send Led Reset command");
		}
		
		internalRelease();
	}
	
	/**
	 * Controls lighting of led.
	 * @param red
	 * 			Red led duty % (0 to 100).
	 * @param green
	 * 			Green led duty % (0 to 100).
	 * @param blue
	 * 			Blue led duty % (0 to 100).
	 * @throws JAException
	 *         Thrown to indicate an invalid value or a failure claiming the device.
	**/	
	public void ledSet(byte red, byte green, byte blue) throws JAException
	{
		
		// invalid red value
		if(red > 100 || red < 0){
			// byte is signed, so values above 127 arrive negative and fail the lower bound.
			throw new JAException("Invalid red value.  It should be between 0 and 100");	
		}
		
		// invalid green value
		if(green > 100 || green < 0){
			throw new JAException("Invalid green value.  It should be between 0 and 100");	
		}
		
		// invalid blue value
		if(blue > 100 || blue < 0){
			throw new JAException("Invalid blue value.  It should be between 0 and 100");	
		}
		
		internalClaim();
		
		byte ledMessage[] = new byte[8];
		
		ledMessage[0] = 0x1B;
		ledMessage[1] = 0x1D;
		ledMessage[2] = 0x19;
		ledMessage[3] = 0x07;
		ledMessage[4] = 0x30;
		ledMessage[5] = red;
		ledMessage[6] = green; 
		ledMessage[7] = blue;  
		
		if (!writePortHelper(ledMessage))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");
		}
		
		internalRelease();
	}
	
	/**
	 * Flashes the led lighting.
	 * @param time
	 *        Sets the flash timing. Specify a value of 50 to 10000 (msec/step).
	 * @param red1
	 * 			Red led duty % (0 to 100).
	 * @param green1
	 * 			Green led duty % (0 to 100).
	 * @param blue1
	 * 			Blue led duty % (0 to 100).
	 * @param red2
	 * 			Red led duty % (0 to 100).
	 * @param green2
	 * 			Green led duty % (0 to 100).
	 * @param blue2
	 * 			Blue led duty % (0 to 100).
	 * @throws JAException
	 *         Thrown to indicate an invalid value or a failure claiming the device.
	**/		
	public void ledFlash(int time, byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) throws JAException
	{
		
		// invalid time
		if(time > 10000 || time < 50){
			throw new JAException("Invalid time. It should be between 50 and 10000");
		}
		
		// invalid red1 value
		if(red1 > 100 || red1 < 0){
			throw new JAException("Inalid red1 value. It should be between 0 and 100");	
		}
		
		// invalid green1 value
		if(green1 > 100 || green1 < 0){
			throw new JAException("Inalid green1 value. It should be between 0 and 100");	
		}
		
		// invalid blue1 value
		if(blue1 > 100 || blue1 < 0){
			throw new JAException("Inalid blue1 value. It should be between 0 and 100");	
		}
		
		// invalid red2 value
		if(red2 > 100 || red2 < 0){
			throw new JAException("Inalid red2 value. It should be between 0 and 100");	
		}
		
		// invalid green2 value
		if(green2 > 100 || green2 < 0){
			throw new JAException("Inalid green2 value. It should be between 0 and 100");	
		}
		
		// invalid blue2 value
		if(blue2 > 100 || blue2 < 0){
			throw new JAException("Inalid blue2 value. It should be between 0 and 100");	
		}
		
		internalClaim();
		
		byte[] ledFlash = new byte[13];
		
		ledFlash[0] = 0x1B;
		ledFlash[1] = 0x1D;
		ledFlash[2] = 0x19;
		ledFlash[3] = 0x07;
		ledFlash[4] = 0x31;
		// Time is sent low byte first, e.g. 10000 gives 0x10 then 0x27.
		ledFlash[5] = (byte)(time % 256);
		ledFlash[6] = (byte)(time / 256);
		ledFlash[7] = red1;
		ledFlash[8] = green1; 
		ledFlash[9] = blue1;
		ledFlash[10] = red2;
		ledFlash[11] = green2; 
		ledFlash[12] = blue2;

		if (!writePortHelper(ledFlash))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");
		}
		
		internalRelease();
	}
	
	/**
	 * Performs led flashing with intervals of a certain number of times.
	 * @param time
	 *        Sets the number of flashes. Specify a value of 1 to 10 (times/intervals).
	 * @param red1
	 * 			Red led duty % (0 to 100).
	 * @param green1
	 * 			Green led duty % (0 to 100).
	 * @param blue1
	 * 			Blue led duty % (0 to 100).
	 * @param red2
	 * 			Red led duty % (0 to 100).
	 * @param green2
	 * 			Green led duty % (0 to 100).
	 * @param blue2
	 * 			Blue led duty % (0 to 100).
	 * @throws JAException
	 *         Thrown to indicate an invalid value or a failure claiming the device.
	**/		
	public void ledFlashForANumberOfTime(int time, byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) throws JAException
	{
		
		// invalid time
		if(time > 10 || time < 1){
			throw new JAException("Invalid time.  It should be between 1 and 10");	
		}
		
		// invalid red1 value
		if(red1 > 100 || red1 < 0){
			throw new JAException("Invalid red1 value.  It should be between 0 and 100");	
		}
		
		// invalid green1 value
		if(green1 > 100 || green1 < 0){
			throw new JAException("Invalid green1 value.  It should be between 0 and 100");	
		}
		
		// invalid blue1 value
		if(blue1 > 100 || blue1 < 0){
			throw new JAException("Invalid blue1 value.  It should be between 0 and 100");	
		}
		
		// invalid red2 value
		if(red2 > 100 || red2 < 0){
			throw new JAException("Invalid red2 value.  It should be between 0 and 100");	
		}
		
		// invalid green2 value
		if(green2 > 100 || green2 < 0){
			throw new JAException("Invalid green2 value.  It should be between 0 and 100");	
		}
		
		// invalid blue2 value
		if(blue2 > 100 || blue2 < 0){
			throw new JAException("Invalid blue2 value.  It should be between 0 and 100");	
		}
		
		internalClaim();
		
		byte ledIntervalCycle[] = new byte[12];
		
		ledIntervalCycle[0] = 0x1B;
		ledIntervalCycle[1] = 0x1D;
		ledIntervalCycle[2] = 0x19;
		ledIntervalCycle[3] = 0x07;
		ledIntervalCycle[4] = 0x32;
		// 1..10 always fits in one byte.
		ledIntervalCycle[5] = (byte)time;
		ledIntervalCycle[6] = red1;
		ledIntervalCycle[7] = green1; 
		ledIntervalCycle[8] = blue1;
		ledIntervalCycle[9] = red2;
		ledIntervalCycle[10] = green2; 
		ledIntervalCycle[11] = blue2;
		
		if (!writePortHelper(ledIntervalCycle))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");
		}
		
		internalRelease();
	}
	
	/**
	 * Causes gradational color shifting of the printer LED lighting.
	 * @param milliseconds
	 *        Sets the change timing. Specify a value of 50 to 10000 (msec/step).
	 * @param red1
	 * 			Red led duty % (0 to 100).
	 * @param green1
	 * 			Green led duty % (0 to 100).
	 * @param blue1
	 * 			Blue led duty % (0 to 100).
	 * @param red2
	 * 			Red led duty % (0 to 100).
	 * @param green2
	 * 			Green led duty % (0 to 100).
	 * @param blue2
	 * 			Blue led duty % (0 to 100).
	 * @throws JAException
	 *         Thrown to indicate an invalid value or a failure claiming the device.
	**/		
	public void ledGradualShift(int milliseconds, byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) throws JAException
	{
		
		// invalid time
		if(milliseconds > 10000 || milliseconds < 50){
			throw new JAException("Invalid time.  It should be between 50 and 10000");	
		}
		
		// invalid red1 value
		if(red1 > 100 || red1 < 0){
			throw new JAException("Invalid red1 value.  It should be between 0 and 100");	
		}
		
		// invalid green1 value
		if(green1 > 100 || green1 < 0){
			throw new JAException("Invalid green1 value.  It should be between 0 and 100");	
		}
		
		// invalid blue1 value
		if(blue1 > 100 || blue1 < 0){
			throw new JAException("Invalid blue1 value.  It should be between 0 and 100");	
		}
		
		// invalid red2 value
		if(red2 > 100 || red2 < 0){
			throw new JAException("Invalid red2 value.  It should be between 0 and 100");	
		}
		
		// invalid green2 value
		if(green2 > 100 || green2 < 0){
			throw new JAException("Invalid green2 value.  It should be between 0 and 100");	
		}
		
		// invalid blue2 value
		if(blue2 > 100 || blue2 < 0){
			throw new JAException("Invalid blue2 value.  It should be between 0 and 100");	
		}
		
		internalClaim();
		
		byte ledGradianCommand[] = new byte[13];
		
		ledGradianCommand[0] = 0x1B;
		ledGradianCommand[1] = 0x1D;
		ledGradianCommand[2] = 0x19;
		ledGradianCommand[3] = 0x07;
		ledGradianCommand[4] = 0x33;
		// Same low-byte-first timing as ledFlash.
		ledGradianCommand[5] = (byte)(milliseconds % 256);
		ledGradianCommand[6] = (byte)(milliseconds / 256);
		ledGradianCommand[7] = red1;
		ledGradianCommand[8] = green1; 
		ledGradianCommand[9] = blue1;
		ledGradianCommand[10] = red2;
		ledGradianCommand[11] = green2; 
		ledGradianCommand[12] = blue2;
		
		if (!writePortHelper(ledGradianCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");
		}
		
		internalRelease();
		
	}
	
	/**
	 * Causes gradational color shifting of the printer LED lighting and then flashes led.
	 * @param milliseconds
	 *        Sets the change timing. Specify a value of 50 to 10000 (msec/step).
	 * @param red1
	 * 			Red led duty % (0 to 100).
	 * @param green1
	 * 			Green led duty % (0 to 100).
	 * @param blue1
	 * 			Blue led duty % (0 to 100).
	 * @param red2
	 * 			Red led duty % (0 to 100).
	 * @param green2
	 * 			Green led duty % (0 to 100).
	 * @param blue2
	 * 			Blue led duty % (0 to 100).
	 * @throws JAException
	 *         Thrown to indicate an invalid value or a failure claiming the device.
	**/	
	public void ledGradualShiftThenFlash(int milliseconds, byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) throws JAException
	{
		
		// invalid time
		if(milliseconds > 10000 || milliseconds < 50){
			throw new JAException("Invalid time.  It should be between 50 and 10000");	
		}
		
		// invalid red1 value
		if(red1 > 100 || red1 < 0){
			throw new JAException("Invalid red1 value.  It should be between 0 and 100");	
		}
		
		// invalid green1 value
		if(green1 > 100 || green1 < 0){
			throw new JAException("Invalid green1 value.  It should be between 0 and 100");	
		}
		
		// invalid blue1 value
		if(blue1 > 100 || blue1 < 0){
			throw new JAException("Invalid blue1 value.  It should be between 0 and 100");	
		}
		
		// invalid red2 value
		if(red2 > 100 || red2 < 0){
			throw new JAException("Invalid red2 value.  It should be between 0 and 100");	
		}
		
		// invalid green2 value
		if(green2 > 100 || green2 < 0){
			throw new JAException("Invalid green2 value.  It should be between 0 and 100");	
		}
		
		// invalid blue2 value
		if(blue2 > 100 || blue2 < 0){
			throw new JAException("Invalid blue2 value.  It should be between 0 and 100");	
		}
		
		internalClaim();		
			
		byte[] ledGradianCommand = new byte[13];
			
		ledGradianCommand[0] = 0x1B;
		ledGradianCommand[1] = 0x1D;
		ledGradianCommand[2] = 0x19;
		ledGradianCommand[3] = 0x07;
		ledGradianCommand[4] = 0x34;
		ledGradianCommand[5] = (byte)(milliseconds % 256);
		ledGradianCommand[6] = (byte)(milliseconds / 256);
		ledGradianCommand[7] = red1;
		ledGradianCommand[8] = green1; 
		ledGradianCommand[9] = blue1;
		ledGradianCommand[10] = red2;
		ledGradianCommand[11] = green2; 
		ledGradianCommand[12] = blue2;
		
		if (!writePortHelper(ledGradianCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");
		}
		
		internalRelease();
	}
	
	/**
	 * Sets the way that black marks are treated when a command is received.
	 * 
	 * @param setting the black mark value to set (see BlackMarkSetting enum for valid values)
	 * 
	 * @throws JAException
	 *         Thrown to indicate a failure claiming the device.
	**/		
	public void setBlackMark(BlackMarkSetting setting) throws JAException
	{
		internalClaim();
		
		byte bmMessage[] = new byte[4];
		
		bmMessage[0] = 0x1B;
		bmMessage[1] = 0x1E;
		bmMessage[2] = 0x6D;
		
		switch(setting){
		case BLACK_MARK_INVALID:
			bmMessage[3] = 0x0;
			break;
		case BLACK_MARK_VALID:
			bmMessage[3] = 0x1;
			break;
		case BLACK_MARK_VALID_DET_CUT:
			bmMessage[3] = 0x2;
			break;
		}
		
		if (!writePortHelper(bmMessage))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");
		}
		
		internalRelease();
	}
	
	/**
	 * Advances a label to the next label position.
	 * @param type
	 * 		  The mark feed mode
	 * @throws JAException
	 * 		   Thrown to indicate a failure claiming the device.
	**/	
	public void markFeed(JAPrintMarkFeed type) throws JAException
	{
		internalClaim();
		
		byte bmfMessage[] = null;
		
		// Full cut and partial cut use ESC d with 2 or 3. A plain feed to the next TOF is the
		// single byte 0x0C.
		if(type == JAPrintMarkFeed.JAPRINT_MARKFEED_NEXT_TOF_AND_FULLCUT){
			bmfMessage = new byte[]{0x1B,0x64,0x02};
		}else if(type == JAPrintMarkFeed.JAPRINT_MARKFEED_NEXT_TOF_AND_PARTIALCUT){
			bmfMessage = new byte[]{0x1B,0x64,0x03};
		}else{
			bmfMessage = new byte[]{0x0C};
		}
		
		if (!writePortHelper(bmfMessage))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");
		}
		
		internalRelease();
	}
	
	///////////////////////COMMAND SPECIFIC HELPERS////////////////
	private boolean writePortHelper(byte[] mMessage)
	{
		long startTime = System.currentTimeMillis();
		int totalSizeCommunicated = 0;
		
		while((System.currentTimeMillis()-startTime) < (1000*60) && totalSizeCommunicated < mMessage.length)
		{
			int partialSizeCommunicated = WritePort(mMessage, totalSizeCommunicated, mMessage.length-totalSizeCommunicated);
			if(partialSizeCommunicated < 0)
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
			else if(partialSizeCommunicated > 0)
			{
				totalSizeCommunicated += partialSizeCommunicated;
				startTime = System.currentTimeMillis();
			}
			else
			{
				try {
					//sleep to let the device catch up
					Thread.sleep(50);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
		}
		
		return (totalSizeCommunicated >= mMessage.length);
	}
	
	/**
	 * Averages R, G and B and inverts it, so 255 means full ink. Only the top
	 * numberOfSignificantBits bits are kept. For example, white gives 0, and black gives 1 at 1
	 * bit or 31 at 5 bits.
	 */
	private byte calculateGrey(int color, int numberOfSignificantBits)
	{
		int r = (0x00FF0000 & color)>>16;
		int g = (0x0000FF00 & color)>>8;
		int b = (0x000000FF & color);
		
		int grey = (r+g+b)/3;
		//get linear grey
		grey = 255 - grey;
		
		//get bits needed for the current bit depth
		int printerGrey = (grey)>>(8-numberOfSignificantBits);
		
		return (byte)printerGrey;
	}
	
	/**
	 * Same grey value as calculateGrey, plus error diffused from earlier pixels. The error is
	 * spread 7/16 to the right, and 3/16, 5/16 and 1/16 to the row below.
	 */
	private byte calculateGreyDithering(int color, int numberOfSignificantBits, int xValue, int width)
	{
		int r = (color>>>16) & 0xFF;
		int g = (color>>>8) & 0xFF;
		int b = color & 0xFF;
		
		int grey = (r + g + b)/3;
		//get linear grey
		grey = 255 - grey;
		
		grey += this.ditheringErrorBuffer[xValue];
		// Only the upper bound is clamped. Accumulated error never goes below zero because every
		// pushed error is non-negative.
		if(grey > 255)
			grey = 255;
		
		if(numberOfSignificantBits == 1)
		{
			int printerGrey = 0;
			int errorValue = grey;
			// A fixed threshold of 200 decides ink at 1 bit. The part of the grey value not
			// represented by the dot becomes error.
			if(grey >= 200)
			{
				printerGrey = 1;
				errorValue = grey - 200;
			}
			else
			{
				printerGrey = 0;
				errorValue = grey;
			}
			
			// Pixels in the last column have no right neighbour, so the right-hand shares are
			// dropped there.
			if(xValue+1 < width)
			{
				ditheringErrorBuffer2[xValue+1] += errorValue/16;
				ditheringErrorBuffer[xValue+1] += (7*errorValue)/16;
			}
			ditheringErrorBuffer2[xValue] += (5*errorValue)/16;
			
			if(xValue > 0)
				ditheringErrorBuffer2[xValue-1] += (3*errorValue)/16;
				
			return (byte)printerGrey;
		}
		else
		{
			//get bits needed for the current bit depth
			int printerGrey = (grey)>>(8-numberOfSignificantBits);
			
			// Error from the low bits that were cut off is spread only once per pixel, the first
			// time a low bit of the printer value is clear.
			for(int bit = 0; bit < numberOfSignificantBits; bit++)
			{
				int checkBit = (1<<bit);
				if((checkBit & printerGrey) == checkBit)
				{
					//this bit was taken care of by the greyscale conversion
					//check for next bit down
				}
				else
				{
					//no more bits matched this color/grey, so spread the error around
					int errorValue = (0xFF>>numberOfSignificantBits) & grey;
					
					if(xValue+1 < width)
					{
						ditheringErrorBuffer2[xValue+1] += errorValue/16;
						ditheringErrorBuffer[xValue+1] += (7*errorValue)/16;
					}
					ditheringErrorBuffer2[xValue] += (5*errorValue)/16;
					
					if(xValue > 0)
						ditheringErrorBuffer2[xValue-1] += (3*errorValue)/16;
					
					break;
				}
			}
			
			return (byte)printerGrey;
		}
	}
	
	/**
	 * Opens the port for one operation only if the caller has not claimed it. The flag records
	 * that this class owns the claim.
	 */
	private void internalClaim() throws JAException
	{
		if(!isClaimed)
		{
			claim();
			internalClaim = true;
		}
	}
	
	/**
	 * Releases only a claim taken by internalClaim, so an explicit claim() by the caller stays
	 * open across calls.
	 */
	private void internalRelease() throws JAException
	{
		if(internalClaim)
		{
			release();
			internalClaim = false;
		}
	}
	
    private static native int  OpenPort();
    private static native int  ClosePort();
    private static native int  WritePort( byte[] lpBuf , int dwOffset, int dwNumOfBytes );
    private static native byte[] GetRawStatus();
    
    /**
     * Copies raw bitmap memory, so its size is row bytes times height.
     */
    private byte[] getPixels(Bitmap b)
    {
    	final int bytes = b.getRowBytes() * b.getHeight();
        final ByteBuffer buffer = ByteBuffer.allocate(bytes);
        ((Buffer) buffer).position(0);
        b.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
}
