/*
 * Builds a decoding-hint table for the ZXing library that limits recognition to a fixed set of
 * barcode formats. The constructor fills three format groups: linear codes, QR and Data Matrix. It
 * joins them in that order into one list and stores that list under the possible-formats hint.
 * getHints then hands that same table to callers for decoding.
 */
package uk.co.dralaza.mobile.workmobile.barcode.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DecodingFormats
{
	public static final String BARCODE_BITMAP = "barcode_bitmap";

	private final Hashtable hints;
	private final Vector ONE_D_FORMATS;
	private final Vector QR_CODE_FORMATS;
	private final Vector DATA_MATRIX_FORMATS;

	protected DecodingFormats()
	{
		this.hints = new Hashtable(2);
		this.ONE_D_FORMATS = new Vector(7);
		
		this.ONE_D_FORMATS.addElement(BarcodeFormat.UPC_A);
		this.ONE_D_FORMATS.addElement(BarcodeFormat.UPC_E);
		this.ONE_D_FORMATS.addElement(BarcodeFormat.EAN_13);
		this.ONE_D_FORMATS.addElement(BarcodeFormat.EAN_8);
		this.ONE_D_FORMATS.addElement(BarcodeFormat.CODE_39);
		this.ONE_D_FORMATS.addElement(BarcodeFormat.CODE_93);
		this.ONE_D_FORMATS.addElement(BarcodeFormat.CODE_128);
	
		this.QR_CODE_FORMATS = new Vector(1);
		this.QR_CODE_FORMATS.addElement(BarcodeFormat.QR_CODE);
	
		this.DATA_MATRIX_FORMATS = new Vector(1);
		this.DATA_MATRIX_FORMATS.addElement(BarcodeFormat.DATA_MATRIX);
	
		// Nine formats end up here: the seven linear codes first, then QR, then Data Matrix.
		final Vector FORMATS = new Vector();
		
		final Enumeration elements1D = this.ONE_D_FORMATS.elements();
		
		while (elements1D.hasMoreElements())
		{
			FORMATS.addElement((BarcodeFormat)elements1D.nextElement());
		}
	
		final Enumeration elementsQR = this.QR_CODE_FORMATS.elements();
		
		while (elementsQR.hasMoreElements())
		{
			FORMATS.addElement((BarcodeFormat)elementsQR.nextElement());
		}
	
		final Enumeration elementsDM = this.DATA_MATRIX_FORMATS.elements();
		
		while (elementsDM.hasMoreElements())
		{
			FORMATS.addElement((BarcodeFormat)elementsDM.nextElement());
		}

		this.hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
	}
	
	/**
	 * Returns the stored table itself, so any change a caller makes to it is seen by later calls.
	 */
	protected Hashtable getHints()
	{
		return this.hints;
	}
}
