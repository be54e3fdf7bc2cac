/*
 * Callback interface whose single method receives one untyped argument.
 */
package uk.co.dralaza.mobile.ui.drawing;

public interface ParameterizedAction
{
	public void run(Object obj);
}
