/*
 * Callbacks reporting each text style switching on or off: bold, italic, underline, numbering,
 * bullets and indent.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

public interface StyleListener {
	
	void boldOn();
	
	void boldOff();
	
	void italicOn();
	
	void italicOff();
	
	void underlineOn();
	
	void underlineOff();
	
	void numberingOn();
	
	void numberingOff();
	
	void bulletsOn();
	
	void bulletsOff();
	
	void indentOff();
	
	void indentOn();

}
