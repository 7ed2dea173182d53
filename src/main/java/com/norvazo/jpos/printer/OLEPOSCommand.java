/*
 * Splits text into plain runs and UnifiedPOS escape sequences and queues them, in the order they
 * occur, on the shared RequestQueue. parseJposCMD finds each sequence. addText queues a run as
 * bytes in the given charset, and addSequence queues the ESC/POS commands for a known sequence.
 */
package com.norvazo.jpos.printer;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.request.RequestQueue;

import java.io.UnsupportedEncodingException;

/**
 * Turns text with UnifiedPOS escape sequences (ESC | ... ending in an upper-case letter) into
 * ESC/POS requests.
 */
class OLEPOSCommand {

	private static final char ESC = 27;

	private String charSet;
	private ESCPOS escpos;
	private RequestQueue rq;

	OLEPOSCommand(String charset) {
		charSet = charset;
		escpos  = new ESCPOS();
		rq      = RequestQueue.getInstance();
	}

	public void parseJposCMD(String data) throws UnsupportedEncodingException {
		int start = 0;
		int esc;

		// Each pass queues the text before the next ESC | and then the sequence. For "ab" ESC
		// "|cAxy" it queues "ab", then the centring command for "cA", and "xy" is queued after the
		// loop.
		while ((esc = data.indexOf(ESC + "|", start)) >= 0) {
			addText(data.substring(start, esc));

			int end = esc + 2;
			// A sequence runs up to and including its first upper-case letter, so digits and
			// lower-case letters before that letter, as in "1C" or "bC", belong to it.
			while (end < data.length() && !Character.isUpperCase(data.charAt(end))) {
				end++;
			}
			if (end == data.length()) {
				// An unfinished sequence at the end is dropped.
				return;
			}
			addSequence(data.substring(esc + 2, end + 1));
			start = end + 1;
		}
		addText(data.substring(start));
	}

	private void addText(String text) throws UnsupportedEncodingException {
		// A run between two adjacent sequences is empty and queues nothing.
		if (text.length() > 0) {
			rq.addRequest(text.getBytes(charSet));
		}
	}

	/**
	 * Queues the ESC/POS commands of one sequence; an unknown sequence is dropped.
	 */
	private void addSequence(String sequence) {
		if (sequence.equals("N")) {
			rq.addRequest(escpos.ESC_EXCLAMATION(0));
			rq.addRequest(escpos.GS_EXCLAMATION(0));
			rq.addRequest(escpos.ESC_a(0));
		} else if (sequence.equals("cA")) {
			rq.addRequest(escpos.ESC_a(1));
		} else if (sequence.equals("rA")) {
			rq.addRequest(escpos.ESC_a(2));
		} else if (sequence.equals("bC")) {
			// Bold and underline are written as raw bytes; the char constant ESC fits in a byte,
			// so the array holds 27.
			rq.addRequest(new byte[] {ESC, 'E', 1});
		} else if (sequence.equals("uC")) {
			rq.addRequest(new byte[] {ESC, '-', 1});
		} else if (sequence.equals("1C")) {
			rq.addRequest(escpos.GS_EXCLAMATION(0x00));
		} else if (sequence.equals("2C")) {
			rq.addRequest(escpos.GS_EXCLAMATION(0x10));
		} else if (sequence.equals("3C")) {
			rq.addRequest(escpos.GS_EXCLAMATION(0x01));
		} else if (sequence.equals("4C")) {
			rq.addRequest(escpos.GS_EXCLAMATION(0x11));
		}
	}
}
