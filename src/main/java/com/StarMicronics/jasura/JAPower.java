package com.StarMicronics.jasura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Power commands are sent by writing two characters into a file the settings service reads.
 */
public class JAPower extends Activity {
	private static final String pipe = "/data/data/com.StarMicronics.AsuraSettings/asurasettingspipe";

	/**
	 * Shutdowns the system.
	 * 
	 * <br><br><b>Example: shutdown the system without any other process</b><br>
	 * <code>
	 * try {<br>
	 * &nbsp;&nbsp;&nbsp;
	 * JAPower pow=new JAPower();<br>
	 * &nbsp;&nbsp;&nbsp;pow.shutdown();<br>
	 * }catch (JAException e) {<br>
	 * }<br>
	 * </code>
	 * 
	 * @throws JAException Thrown if failed to shutdown.
	 */
	public void shutdown() throws JAException {
		try {
			File file = new File(pipe);
			// FileWriter encodes with the default charset, so these chars reach the pipe as their
			// encoded bytes.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter writer = new BufferedWriter(fw);
			// The first character picks the action: 0x01 here and 0x00 in reboot; the second is
			// the same in both.
			char[] buffer = { 0x01, 0x2C };
			writer.write(buffer);
			// Closing flushes the buffered writer, so the command is only sent at this point.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			// The IOException message is kept in the JAException text.
			throw new JAException("Failed to shutdown: " + e.getMessage());
		}
	}

	/**
	 * Shutdowns the system.
	 * 
	 * <br><br><b>Example: shutdown the system with context process</b><br>
	 * <code>
	 * try {<br>
	 * &nbsp;&nbsp;&nbsp;
	 * JAPower pow=new JAPower();<br>
	 * &nbsp;&nbsp;&nbsp;pow.shutdown(this);<br>
	 * }catch (JAException e) {<br>
	 * }<br>
	 * </code>
	 * @param context The class's context you want to display a
	 *                waiting dialog on shutdown progress.
	 * 
	 * @throws JAException Thrown if failed to shutdown.
	 */
	public void shutdown(Context context) throws JAException {
		try {
			File file = new File(pipe);
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter writer = new BufferedWriter(fw);
			char[] buffer = { 0x01, 0x2C };
			writer.write(buffer);
			writer.close();

			// The dialog is shown only after the command is written, so a write failure throws
			// without showing it.
			ProgressDialog waitDialog = new ProgressDialog(context);
			waitDialog.setMessage("Now shutdown...");
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, because the request has already been sent.
			waitDialog.setCancelable(false);
			waitDialog.show();
		} catch (IOException e) {
			e.printStackTrace();
			throw new JAException("Failed to shutdown(Context): "
					+ e.getMessage());
		}
	}

	/**
	 * Reboot the system.
	 * 
	 * <br><br><b>Example: reboot the system without any other process</b>
	 * <br>
	 * <code>
	 * try {<br>
	 * &nbsp;&nbsp;&nbsp;
	 * JAPower pow=new JAPower();<br>
	 * &nbsp;&nbsp;&nbsp;pow.reboot();<br>
	 * }catch (JAException e) {<br>
	 * }<br>
	 * </code>
	 * 
	 * @throws JAException Thrown if failed to reboot the system.
	 */
	public void reboot() throws JAException {
		try {
			File file = new File(pipe);
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter writer = new BufferedWriter(fw);
			char[] buffer = { 0x00, 0x2C };
			writer.write(buffer);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new JAException("Failed to reboot: " + e.getMessage());
		}
	}

	/**
	 * Reboot the system.
	 * 
	 * <br><br><b>Example: reboot the system with context process</b>
	 * <br>
	 * <code>
	 * try {<br>
	 * &nbsp;&nbsp;&nbsp;
	 * JAPower pow=new JAPower();<br>
	 * &nbsp;&nbsp;&nbsp;pow.reboot(this);<br>
	 * }catch (JAException e) {<br>
	 * }<br>
	 * </code>
	 * 
	 * @param context The class's context you want to display a
	 *                waiting dialog on reboot progress.
	 * @throws JAException Thrown if failed to reboot the system. 
	 */
	public void reboot(Context context) throws JAException {
		try {
			File file = new File(pipe);
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter writer = new BufferedWriter(fw);
			char[] buffer = { 0x00, 0x2C };
			writer.write(buffer);
			writer.close();

			ProgressDialog waitDialog = new ProgressDialog(context);
			waitDialog.setMessage("Now reboot...");
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setCancelable(false);
			waitDialog.show();
		} catch (IOException e) {
			e.printStackTrace();
			throw new JAException("Failed to reboot(Context): "
					+ e.getMessage());
		}
	}
}
