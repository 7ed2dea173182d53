/*
 * Prints one reward-redemption receipt through an ESCPOSPrinter, line by line. The Reward overload
 * gathers customer and reward fields, merchant fields from Constants and the current time, then
 * delegates to the long overload. That overload checks printerCheck before the first write and
 * after each one, returns false at the first non-zero result, and returns true only once the
 * footer has been written.
 */
package com.velbebex.prd.printer;

import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.velbebex.prd.checkin.common.Constants;
import com.velbebex.prd.checkin.entity.Reward;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gets the printer status and sends the receipt content to the printer.
 *
 */
public class PrintReceipt {
	/**
	 * ASCII escape (27), placed with "|N" or "|cA" in front of some lines as a printer control
	 * prefix.
	 */
	private final char ESC = 27;
	private final char LF  = 10;
	/**
	 * Created once per PrintReceipt and separate from the printer object PrinterBluetoothConn
	 * creates; all writes and status checks in this class go through it.
	 */
	private ESCPOSPrinter posPtr;
	
	public PrintReceipt() {
		posPtr = new ESCPOSPrinter();
	}
	
	/**
	 * The name is fname + " " + lname, so a null part prints as the text "null"; the time uses a
	 * 12-hour clock with an AM/PM marker in the default locale, and an encoding failure returns
	 * false.
	 */
	public boolean receipt(Reward reward) {
		boolean done = false;
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
		
		try {
			done = receipt(sdf.format(new Date()), Constants.MERCHANT_NAME, Constants.MERCHANT_COUNTRY,
					Constants.MERCHANT_CITY, Constants.MERCHANT_LOCATION,
					reward.getFname() + " " + reward.getLname(), reward.getBirthDate(), reward.getAnDate(), reward.getEmail(),
					reward.getVisitCount(), reward.getFirstVisit(),
					reward.getType(), reward.getDesc(), reward.getId());
		} catch (UnsupportedEncodingException e) {
			done = false;
		}
		return done;
	}
	
	/**
	 * RedeemItemTitle must not be null, as toLowerCase on it would throw; null name and email
	 * lines are skipped, while a null desc, visit count or coupon prints as "null".
	 */
	public boolean receipt(String date, String merchName, String merchCountry, 
			                  String merchCity, String merchLoc,
			                  String RedeemCName, String RedeemCBd, String RedeemCAn, String RedeemCEmail, 
			                  String visitCount, String firstVisit, 
			                  String RedeemItemTitle, String RedeemItemDesc, String couponNo) 	throws UnsupportedEncodingException {
		boolean done = false;
		
		if (checkStatus()) return done;
		
		String strTemp = "";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;

		// Receipt Title
		if (RedeemItemTitle.toLowerCase().contains("Anniversary".toLowerCase())) {
			strTemp = RedeemItemTitle + "\n";
			posPtr.printNormal(strTemp);
			if (checkStatus()) return done;

			strTemp = "";
			posPtr.printNormal(strTemp);
			if (checkStatus()) return done;
		} else {
		    strTemp = RedeemItemTitle + " REWARD\n\n";
			posPtr.printNormal(strTemp);
			if (checkStatus()) return done;
		}
		
		// Reward desc
		strTemp = RedeemItemDesc + "\n";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;
		strTemp = "";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;

		// Customer
		if (RedeemCName != null  && RedeemCName.length() > 0) {
			strTemp = RedeemCName + "\n";
			posPtr.printNormal(strTemp);
			if (checkStatus()) return done;
		}
		// When both dates are null nothing prints, but the status check below still runs.
		strTemp = checkAnAndBd(RedeemCBd, RedeemCAn);
		if (strTemp != null) {
			strTemp = strTemp + "\n";
			posPtr.printNormal(strTemp);
		}
		if (checkStatus()) return done;
		if (RedeemCEmail != null  && RedeemCEmail.length() > 0) {
			strTemp = RedeemCEmail + "\n";
			posPtr.printNormal(strTemp);
			if (checkStatus()) return done;
		}
		strTemp =  ESC + "|N" + "Visit#: " + visitCount + " - since: " + firstVisit + "\n";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;

		// Merch & Date
		strTemp = "";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;
		strTemp = date + "\n";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;

		// A non-empty location replaces the rest; otherwise name, city and country are joined by
		// spaces, e.g. "Cafe", "Austin" and "US" give "Cafe Austin US".
		if (merchLoc != null && merchLoc.length() != 0) {
			strTemp = merchLoc + "\n";
		} else {
			strTemp = merchName + " " + merchCity + " " + merchCountry + "\n";
		}
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;

		strTemp = "";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;
		
		// Coupon No. & brand
		strTemp = ESC + "|N" + "Coupon#: " + couponNo + "\n";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;
		strTemp = ESC + "|N" + "Must be redeemed on date printed\n\n"; 
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;

		strTemp =  ESC + "|N" + ESC + "|cA" + "Powered by checkin-service.example \n\n\n\n";
		posPtr.printNormal(strTemp);
		if (checkStatus()) return done;
		
		done = true;
		return done;
	}

	/**
	 * True means failure: any non-zero printerCheck result makes callers stop and return false.
	 */
	private boolean checkStatus() {
		int status = posPtr.printerCheck();
		if (status != 0)
			return true;
		return false;
	}

	/**
	 * Joins the two strings with no separator, e.g. "B" and "A" give "BA"; a single non-null one
	 * is returned alone, and two nulls give null.
	 */
	private String checkAnAndBd(String RedeemCBd, String RedeemCAn) {
		if (RedeemCBd != null && RedeemCAn != null) {
			return RedeemCBd + RedeemCAn;
		} else if (RedeemCBd != null && RedeemCAn == null) {
			return RedeemCBd;
		} else if (RedeemCBd == null && RedeemCAn != null) {
			return RedeemCAn;
		} 
		
		return null;
	}	
}
