/*
 * Returns obj unchanged so it can be checked inline, else throws NullPointerException with
 * message.
 */
package uk.co.dralaza.mobile.utils;

public final class Objects
{
    private Objects() {}

    public static Object requireNonNull(Object obj, String message)
    {
        if (obj == null) {
            throw new NullPointerException(message);
        }

        return obj;
    }
}
